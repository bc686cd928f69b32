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

        /**
         * 0-5 the backgrounds of the panel, the cancel button and the first, middle, last and
         * single other button; 6 the cancel and 7 the other text colour; 8 the panel padding,
         * 9 the other buttons' and 10 the cancel button's top margin; 11 the text size.
         */
        public static final int[] ActionSheet = {
                R.attr.actionSheetPanelBackground, R.attr.actionSheetCancelBackground,
                R.attr.actionSheetFirstBackground, R.attr.actionSheetMiddleBackground,
                R.attr.actionSheetLastBackground, R.attr.actionSheetSingleBackground,
                R.attr.actionSheetCancelTextColor, R.attr.actionSheetOtherTextColor,
                R.attr.actionSheetPanelPadding, R.attr.actionSheetOtherMarginTop,
                R.attr.actionSheetCancelMarginTop, R.attr.actionSheetTextSize};
    }
}
