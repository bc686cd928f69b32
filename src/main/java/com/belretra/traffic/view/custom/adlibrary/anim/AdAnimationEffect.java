package com.belretra.traffic.view.custom.adlibrary.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * How an ad banner brings in its next ad: a short fade in.
 */
public class AdAnimationEffect {

    public void animateIn(View view) {
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(400);
        view.startAnimation(fade);
    }
}
