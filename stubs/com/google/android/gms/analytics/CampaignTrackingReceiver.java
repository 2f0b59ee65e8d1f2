// Stand-in for Google Analytics' install-referrer receiver: no analytics server can be reached
// here, so the campaign referrer of the broadcast is only written to the local log.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CampaignTracking", "referrer: " + intent.getStringExtra("referrer"));
    }
}
