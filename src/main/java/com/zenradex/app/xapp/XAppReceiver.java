package com.zenradex.app.xapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenradex.app.App;

public class XAppReceiver extends BroadcastReceiver {
    // pending action ("action", "actionId", "action_timestamp") handed to the app that queries this one
    private static final Bundle extras = new Bundle();

    public static Bundle getExtras() {
        return extras;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (XAppManager.ACTION_QUERY.equals(intent.getAction()) && App.getInstance() != null)
            App.getInstance().getXAppManager().answerQuery(intent);
    }
}
