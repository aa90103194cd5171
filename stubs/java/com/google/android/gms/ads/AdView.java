// Stand-in for Google Mobile Ads' AdView (play-services-ads): a plain View that layouts can
// inflate; loadAd shows no ad, as there is no ad server.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
