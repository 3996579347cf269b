/*
 * AdProvider whose superclass receives the label gam; INSTANCE gives one shared object.
 */
package syvefen;

import com.pelririx.android.stats.ads.AdProvider;

public final class GamProvider extends AdProvider {

    public static final GamProvider INSTANCE = new GamProvider();

    public GamProvider() {
        super("gam");
    }
}
