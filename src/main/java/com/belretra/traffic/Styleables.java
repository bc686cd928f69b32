package com.belretra.traffic;

import com.belretra.traffic.shareflow.R;

/**
 * The attribute sets of the app's own views, in place of R.styleable: each is an array of the
 * R.attr ids declared in res/values/attrs.xml, in ascending id order (the order attrs.xml declares
 * them), as obtainStyledAttributes needs; a view reads an attribute by its index here.
 */
public class Styleables {

    public static class ViewStyles {

        /** 0 the clear icon, 1 its width, 2 its height. */
        public static final int[] ClearableEditText = {
                R.attr.clearIcon, R.attr.clearIconWidth, R.attr.clearIconHeight};
    }
}
