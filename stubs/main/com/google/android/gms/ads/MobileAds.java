/*
 * Stand-in for Google Mobile Ads, an ad service that no registry here serves: it shows no ads and
 * only lets the app's code run.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
