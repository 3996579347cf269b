/*
 * AdProvider whose superclass receives the label unknown; INSTANCE gives one shared object.
 */
package syvefen;

import com.pelririx.android.stats.ads.AdProvider;

public final class UnknownProvider extends AdProvider {

    public static final UnknownProvider INSTANCE = new UnknownProvider();

    public UnknownProvider() {
        super("unknown");
    }
}
