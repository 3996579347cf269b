/*
 * Gives this ad provider the tag "gam" and a ready-made INSTANCE.
 */
package ad.provider;

import com.pelririx.android.stats.ads.AdProvider;

public final class GamProvider extends AdProvider {

  public static final GamProvider INSTANCE = new GamProvider();

  public GamProvider() {
    super("gam");
  }
}
