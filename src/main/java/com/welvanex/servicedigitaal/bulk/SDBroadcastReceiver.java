/*
 * Forwards alarm broadcasts to BackendService by copying every extra of the received intent (type,
 * hash, retry count) into a service start intent.
 */
package com.welvanex.servicedigitaal.bulk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver dat intents van de BackendService triggert
 */
public class SDBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent newIntent = new Intent(context, BackendService.class);
        newIntent.putExtras(intent.getExtras());
        context.startService(newIntent);
    }
}
