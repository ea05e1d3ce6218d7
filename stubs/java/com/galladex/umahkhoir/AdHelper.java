/*
 * Stand-in for the ad service, compiled into the app: it shows no ads, and the ad layout stays
 * empty and hidden.
 */
package com.galladex.umahkhoir;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void attach(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
