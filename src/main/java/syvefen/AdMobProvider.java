/*
 * AdProvider whose superclass receives the label admob; INSTANCE gives one shared object.
 */
package syvefen;

import com.pelririx.android.stats.ads.AdProvider;

public final class AdMobProvider extends AdProvider {

    public static final AdMobProvider INSTANCE = new AdMobProvider();

    public AdMobProvider() {
        super("admob");
    }
}
