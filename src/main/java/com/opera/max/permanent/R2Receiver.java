package com.opera.max.permanent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class R2Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
