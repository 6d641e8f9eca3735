package com.altero.pugpigbolt.net.ads;

import android.content.Context;
import android.widget.Toast;

import com.altero.pugpigbolt.App;

/**
 * Stand-in for the ad service (not served here): it shows no ads; its debugging tool is a log line and
 * a toast.
 */
public class AdProvider {

    public boolean canDebug() {
        return true;
    }

    public void debug(Context context) {
        App.getLog().i("AdProvider: ad debugging opened");
        Toast.makeText(context, "Ad debugging (stand-in)", Toast.LENGTH_SHORT).show();
    }
}
