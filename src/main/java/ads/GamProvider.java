/*
 * AdProvider subclass whose shared INSTANCE passes gam to the base constructor.
 */
package ads;

import com.pelririx.android.stats.ads.AdProvider;

public final class GamProvider extends AdProvider {
  public static final GamProvider INSTANCE = new GamProvider();

  public GamProvider() {
    super("gam");
  }
}
