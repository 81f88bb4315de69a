/*
 * On any broadcast it receives, starts ReminderService through startWakefulService, which holds a
 * wake lock until completeWakefulIntent is called for that intent.
 */
package com.ixvebex.vokTrainer.download;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ServiceStarterReceiver extends WakefulBroadcastReceiver { //WakefullBroadcastReceiver inherits from BroadcastReceiver

    @Override
    public void onReceive(Context context, Intent intent){

        Intent service = new Intent(context, ReminderService.class);
        startWakefulService(context, service);
    }
}
