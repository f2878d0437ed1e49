/*
 * The listener that collectors hand their result or error list to.
 */
package messaging;

import java.util.ArrayList;

public interface Callbacks {
    interface ResultListener {
        void onResult(ArrayList<Object> result);
    }
}
