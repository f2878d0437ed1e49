/*
 * Relays an async outcome to a Callbacks.ResultListener: a successful List result goes to the
 * front of the caller's results list, which is then passed on, while a failure passes
 * AsyncLists.errorList(error) instead.
 */
package app.async;

import messaging.Callbacks;

import java.util.ArrayList;
import java.util.List;

public class CollectorListVariantF implements AsyncLists.Callback {
    public final ArrayList<Object> results;
    public final Callbacks.ResultListener listener;

    public CollectorListVariantF(final ArrayList<Object> results,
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
        this.prepend((List<Object>)result);
    }

    public void prepend(final List<Object> result) {
        // The list goes in as one element, not spread out, so results [x] become [list, x].
        this.results.add(0, result);
        this.listener.onResult(this.results);
    }
}
