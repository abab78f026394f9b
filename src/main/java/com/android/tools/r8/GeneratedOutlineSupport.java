package com.android.tools.r8;

import android.view.View;

import com.appodeal.ads.DisplayUtils;

/**
 * The project's dp-to-px step, which the build had outlined from its callers.
 */
public class GeneratedOutlineSupport {

    /**
     * The given dp in pixels for the view's context, rounded.
     */
    public static int outline3(View view, float dp) {
        return Math.round(DisplayUtils.getScreenDensity(view.getContext()) * dp);
    }
}
