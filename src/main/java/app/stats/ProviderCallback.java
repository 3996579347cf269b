/*
 * Receives either the HttpResponse of a finished request or the IOException that stopped it.
 */
package app.stats;

import java.io.IOException;

public interface ProviderCallback {

  void onSuccess(HttpResponse response);
  void onError(IOException exception);
}
