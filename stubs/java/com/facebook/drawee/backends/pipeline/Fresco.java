/*
 * Stand-in for Fresco's entry point. The registry serves Fresco only as an AAR whose dependencies
 * are named as jars that it does not serve, and its pipeline needs native libraries. The app only
 * initialises it and draws no view through it.
 */
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {

    public static void initialize(Context context) {
    }
}
