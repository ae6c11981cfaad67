// Stand-in for the ad service's banner view (com.google.android.gms.ads), which is not served
// here: a view that inflates from the layout, loads nothing and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the service's AdView, this requests and shows no banner.
     */
    public void loadAd(AdRequest request) {
    }
}
