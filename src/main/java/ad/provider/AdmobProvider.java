/*
 * Gives this ad provider the tag "admob" and a ready-made INSTANCE.
 */
package ad.provider;

import com.pelririx.android.stats.ads.AdProvider;

public final class AdmobProvider extends AdProvider {

  public static final AdmobProvider INSTANCE = new AdmobProvider();

  public AdmobProvider() {
    super("admob");
  }
}
