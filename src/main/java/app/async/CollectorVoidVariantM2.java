/*
 * Relays a valueless async outcome to a Callbacks.ResultListener: success passes the caller's
 * results list on with null at its front, while failure passes AsyncLists.errorList(error) and
 * leaves results alone.
 */
package app.async;

import messaging.Callbacks;

import java.util.ArrayList;

public class CollectorVoidVariantM2 implements AsyncLists.VoidCallback {
    public final ArrayList<Object> results;
    public final Callbacks.ResultListener listener;

    public CollectorVoidVariantM2(final ArrayList<Object> results,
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
    public void onSuccess() {
        // No result value: a null placeholder goes first
        this.results.add(0, null);
        // Earlier entries shift right, so results [x] arrive as [null, x].
        this.listener.onResult(this.results);
    }
}
