/*
 * Keeps process-wide maps keyed by CharSequence; register() creates one SegmentedTab and stores it
 * in instances under its getKey() value, replacing any earlier entry with an equal key.
 */
package com.belretra.traffic.view.custom.segmented.indicator;

import android.graphics.Typeface;

import com.belretra.traffic.view.custom.segmented.tab.SegmentedTab;

import java.util.HashMap;
import java.util.Map;

public class SegmentedRegistry {
    private static final Map<CharSequence, Typeface> typefaces;
    private static final Map<CharSequence, Object> instances;

    static {
        typefaces = new HashMap<>();
        instances = new HashMap<>();
    }

    public static void register() {
        SegmentedTab segmentedTab = new SegmentedTab();
        instances.put(segmentedTab.getKey(), segmentedTab);
    }
}
