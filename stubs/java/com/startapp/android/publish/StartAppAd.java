// Stand-in for the StartApp SDK (not served): showAd shows a plain dialog in place of the ad.
package com.startapp.android.publish;

import android.app.AlertDialog;
import android.content.Context;

public class StartAppAd {

    private final Context context;

    public StartAppAd(Context context) {
        this.context = context;
    }

    public void showAd() {
        new AlertDialog.Builder(context).setMessage("StartApp").setPositiveButton("OK", null).show();
    }

    public void loadAd() {
    }
}
