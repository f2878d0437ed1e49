/*
 * Callback interfaces with and without a result, empty classes the tests pass as typed results,
 * and errorList, which turns a Throwable into a listener's list.
 */
package app.async;

import java.util.ArrayList;

/** The callback types and result types that the collectors in this package use. */
public final class AsyncLists {
    private AsyncLists() {
    }

    public interface Callback {
        void onSuccess(Object result);

        void onFailure(Throwable error);
    }

    public interface VoidCallback {
        void onSuccess();

        void onFailure(Throwable error);
    }

    public static class Item {
    }

    public static class Option {
    }

    public static class Page {
    }

    public static class Record {
    }

    /** A new list that describes the failure: the error's class name, then its message. */
    public static ArrayList<Object> errorList(final Throwable error) {
        final ArrayList<Object> errorList = new ArrayList<>();
        // getSimpleName gives the bare name, e.g. IllegalStateException; a null message is still
        // added, so the list always has two elements.
        errorList.add(error.getClass().getSimpleName());
        errorList.add(error.getMessage());
        return errorList;
    }
}
