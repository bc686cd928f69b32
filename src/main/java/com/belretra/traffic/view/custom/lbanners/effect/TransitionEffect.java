package com.belretra.traffic.view.custom.lbanners.effect;

/**
 * How LMBanners moves from one page to the next.
 */
public enum TransitionEffect {
    /** The pages slide side by side. */
    Default
}
