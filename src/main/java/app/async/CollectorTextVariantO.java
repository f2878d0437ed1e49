/*
 * Relays an async outcome to a Callbacks.ResultListener: a successful String goes to the front of
 * the caller's results list, which is then passed on, while a failure passes
 * AsyncLists.errorList(error) instead.
 */
package app.async;

import messaging.Callbacks;

import java.util.ArrayList;

public class CollectorTextVariantO implements AsyncLists.Callback {
    public final ArrayList<Object> results;
    public final Callbacks.ResultListener listener;

    public CollectorTextVariantO(final ArrayList<Object> results,
                         final Callbacks.ResultListener listener) {
        this.results = results;
        this.listener = listener;
    }

    @Override 
    public void onFailure(final Throwable error) {
        final ArrayList<Object> response = AsyncLists.errorList(error);
        this.listener.onResult(response);
    }

    @Override 
    public void onSuccess(final Object result) {
        this.prepend((String)result);
    }

    public void prepend(final String result) {
        this.results.add(0, result);
        // The listener gets this same list object, so entries from earlier calls stay behind the
        // new one.
        this.listener.onResult(this.results);
    }
}
