package com.lannerel.instasizenocrop.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class CampaignReceiver extends BroadcastReceiver {
    // Hands the received broadcast on to the Google Analytics campaign tracking receiver.
    @Override
    public void onReceive(Context context, Intent intent) {
        // A new tracking receiver is built for each broadcast, so nothing carries over between
        // calls.
        new CampaignTrackingReceiver().onReceive(context, intent);
    }
}
