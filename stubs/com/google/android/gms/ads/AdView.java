/* Stand-in for a Google Mobile Ads banner, which is not served here: a plain, empty view. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * The real banner is a ViewGroup; this one is a plain View.
 */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
