// Stand-in for the app's ads and consent SDK wrapper: no ad network can be reached here, so no
// consent form or ad is ever shown and ad containers stay empty.
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

public final class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    public static void initConsentAndAds(Context context) {
    }

    public static AdManager getInstance() {
        return INSTANCE;
    }

    /** The container may be null; it stays empty. */
    public void loadBanner(Activity activity, ViewGroup container) {
    }

    public void pauseBannerAd() {
    }

    public void loadInterstitialAd(Activity activity) {
    }

    /** There is no banner to show or hide. */
    public void setBannerVisibility(int visibility) {
    }
}
