// Stand-in for the app's ads and consent SDK wrapper: no ad network can be reached here, so no
// consent form or ad is ever shown and ad containers stay empty.
package app.ads;

import android.content.Context;

public final class AdManager {
    public static void initConsentAndAds(Context context) {
    }
}
