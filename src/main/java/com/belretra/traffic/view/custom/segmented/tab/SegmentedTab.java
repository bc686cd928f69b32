package com.belretra.traffic.view.custom.segmented.tab;

/**
 * The shared tab style of the segmented controls, registered once under its key by
 * SegmentedRegistry.
 */
public class SegmentedTab {

    public CharSequence getKey() {
        return SegmentedTab.class.getSimpleName();
    }
}
