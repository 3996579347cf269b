/*
 * AdProvider subclass with a shared INSTANCE that passes unknown to the base constructor.
 */
package ads;

import com.pelririx.android.stats.ads.AdProvider;

public final class UnknownProvider extends AdProvider {
  public static final UnknownProvider INSTANCE = new UnknownProvider();

  public UnknownProvider() {
    super("unknown");
  }
}
