/*
 * Callback for an ad request: a Response on success, an IOException on failure.
 */
package async;

import java.io.IOException;

public interface AdProviderCallback {

    void onSuccess(Response adFormat);

    void onError(IOException e);
}
