package com.teldeto.momolandbaam;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad layer (an outside ad service that can't be had here). It shows no ads:
 * showAd leaves the screen's ad container empty and collapsed, and there is no ad session to
 * reset. It has only the members the screens call.
 */
public class AdManager {

    public static void showAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
        // No ad session is kept, so there is nothing to reset.
    }
}
