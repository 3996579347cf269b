/*
 * Gives this ad provider the tag "unknown" and a ready-made INSTANCE to pass around.
 */
package ad.provider;

import com.pelririx.android.stats.ads.AdProvider;

public final class UnknownProvider extends AdProvider {

  public static final UnknownProvider INSTANCE = new UnknownProvider();

  public UnknownProvider() {
    super("unknown");
  }
}
