/*
 * Receives a report: ComplainPopup passes it the anchor view and mode it was built with.
 */
package com.appodeal.ads.utils.complain;

import android.view.View;

/**
 * What the library's caller hands in for its ad: it receives the report when the user complains
 * about the ad.
 */
public interface ComplainData {

    void onComplain(View anchor, int mode);
}
