/*
 * Receives the result of a load: either the list of loaded ads or the error that ended loading.
 */
package unnamed;

import java.util.List;

public interface AdLoadListener {
    void onLoaded(List<AdItem2> ads);

    void onError(Throwable error);
}
