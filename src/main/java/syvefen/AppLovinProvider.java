/*
 * AdProvider whose superclass receives the label appLovin; INSTANCE gives one shared object.
 */
package syvefen;

import com.pelririx.android.stats.ads.AdProvider;

public final class AppLovinProvider extends AdProvider {

    public static final AppLovinProvider INSTANCE = new AppLovinProvider();

    public AppLovinProvider() {
        super("appLovin");
    }
}
