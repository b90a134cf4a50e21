// Stand-in for Google Mobile Ads' AdView: that ad service is not served here. It shows a plain
// solid strip where the banner goes and loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF607D8B);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
