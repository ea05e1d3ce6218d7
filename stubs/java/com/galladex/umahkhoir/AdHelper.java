package com.galladex.umahkhoir;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads. The ad layout stays empty and hidden.
 */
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
