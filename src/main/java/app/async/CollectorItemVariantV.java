/*
 * Relays an async outcome to a Callbacks.ResultListener: a successful AsyncLists.Item goes to the
 * front of the caller's results list, which is then passed on, while a failure passes
 * AsyncLists.errorList(error) instead.
 */
package app.async;

import messaging.Callbacks;

import java.util.ArrayList;

public class CollectorItemVariantV implements AsyncLists.Callback {
    public final ArrayList<Object> results;
    public final Callbacks.ResultListener listener;

    public CollectorItemVariantV(final ArrayList<Object> results,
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
        this.prepend((AsyncLists.Item)result);
    }

    public void prepend(final AsyncLists.Item result) {
        this.results.add(0, result);
        // The listener gets this same list object, so entries from earlier calls stay behind the
        // new one.
        this.listener.onResult(this.results);
    }
}
