/*
 * Shows a bottom action sheet as a Fragment whose view is attached straight to the activity's
 * decor view, over the whole window, rather than to a container. Builder packs the button titles
 * and the outside-touch flag into the fragment arguments, and show() adds the fragment with a
 * back-stack entry. onCreateView then reads theme attributes into Attributes, builds the dimmed
 * background and the button panel, and animates them in. A click ends in dismiss(), which pops and
 * removes the fragment; onDestroyView animates the views out, detaches them and reports the
 * dismissal to the listener. mDismissed is shared by show() and dismiss() so that each only acts
 * from the opposite state.
 */
package com.belretra.traffic.view.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belretra.traffic.Styleables;
import com.belretra.traffic.shareflow.R;

/**
 * Button ids carry the item index: the cancel button is CANCEL_BUTTON_ID and item i gets
 * CANCEL_BUTTON_ID + i + 1, which onClick reverses to recover i.
 */
public class ActionSheet extends Fragment implements View.OnClickListener {
    private final static String ARG_CANCEL_BUTTON_TITLE = "cancel_button_title";
    private final static String ARG_OTHER_BUTTON_TITLES = "other_button_titles";
    private final static String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
    private final static int CANCEL_BUTTON_ID = 100;
    private final static int BG_VIEW_ID = 10;
    private final static int TRANSLATE_DURATION = 200;
    private final static int ALPHA_DURATION = 300;
    /**
     * Key under which mDismissed is saved, so the shown or dismissed state survives fragment
     * re-creation.
     */
    private final static String EXTRA_DISMISSED = "extra_dismissed";

    private ActionSheetListener mListener;
    private ViewGroup mGroup;
    private LinearLayout mPanel;
    private View mBg;
    private View mView;
    /**
     * Starts true so the first show() call passes its guard; show() sets it false and dismiss()
     * sets it back to true.
     */
    private boolean mDismissed = true;
    /**
     * Stays true unless an item button is clicked, and is passed to onDismiss to tell an item pick
     * apart from a cancel, a background tap or a back press.
     */
    private boolean isCancel = true;

    /**
     * Filled by readAttribute() at the start of onCreateView; createItems() and getOtherButtonBg()
     * read it, so they must run after it.
     */
    private Attributes mAttrs;

    private Animation createAlphaInAnimation() {
        AlphaAnimation ani = new AlphaAnimation(0, 1);
        ani.setDuration(ALPHA_DURATION);
        return ani;
    }

    /**
     * Fill-after keeps the background fully transparent until onDestroyView removes the view, so
     * it does not flash back before removal.
     */
    private Animation createAlphaOutAnimation() {
        AlphaAnimation ani = new AlphaAnimation(1, 0);
        ani.setDuration(ALPHA_DURATION);
        ani.setFillAfter(true);
        return ani;
    }

    /**
     * Create a builder for action sheet.
     *
     * @param context         the context like activity or fragment
     * @param fragmentManager the {@link android.support.v4.app.FragmentManager FragmentManager}
     */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new ActionSheet.Builder(context, fragmentManager);
    }

    /**
     * Builds one button per title in argument order, then always appends the cancel button last,
     * so with null titles the panel holds only the cancel button.
     */
    private void createItems() {
        String[] itemTitles = getOtherButtonTitles();
        if (itemTitles != null) {
            final int itemCount = itemTitles.length;
            for (int i = 0; i < itemCount; i++) {
                Button btn = new Button(getActivity());
                // For example, with titles {"Save", "Delete"} the ids are 101 and 102, and a tap
                // on "Delete" reaches the listener as index 102 - 100 - 1 = 1.
                btn.setId(CANCEL_BUTTON_ID + i + 1);
                btn.setOnClickListener(this);
                //noinspection deprecation
                btn.setBackgroundDrawable(getOtherButtonBg(itemTitles, i));
                btn.setText(itemTitles[i]);
                btn.setTextColor(mAttrs.otherTextColor);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAttrs.textSize);
                // Only the buttons after the first get a top margin, so the first item sits
                // directly at the panel's top padding.
                if (i > 0) {
                    LinearLayout.LayoutParams lp = createButtonLayoutParams();
                    lp.topMargin = mAttrs.otherMarginTop;
                    mPanel.addView(btn, lp);
                } else {
                    mPanel.addView(btn);
                }
            }
        }
        // The cancel button is styled apart from the items, with bold text, its own background and
        // text colour, and the larger cancelMarginTop spacing above it.
        Button cancelBtn = new Button(getActivity());
        cancelBtn.getPaint().setFakeBoldText(true);
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAttrs.textSize);
        cancelBtn.setId(CANCEL_BUTTON_ID);
        //noinspection deprecation
        cancelBtn.setBackgroundDrawable(mAttrs.cancelBackground);
        cancelBtn.setText(getCancelButtonTitle());
        cancelBtn.setTextColor(mAttrs.cancelTextColor);
        cancelBtn.setOnClickListener(this);
        LinearLayout.LayoutParams lp = createButtonLayoutParams();
        lp.topMargin = mAttrs.cancelMarginTop;
        mPanel.addView(cancelBtn, lp);
        //noinspection deprecation
        mPanel.setBackgroundDrawable(mAttrs.panelBackground);
        mPanel.setPadding(mAttrs.panelPadding, mAttrs.panelPadding, mAttrs.panelPadding,
                mAttrs.panelPadding);
    }

    /**
     * Each button spans the panel width and takes the height its text needs.
     */
    public LinearLayout.LayoutParams createButtonLayoutParams() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Slides the panel in from one full panel height below its resting place; the offsets are
     * relative to the panel's own size, so this works for any number of buttons.
     */
    private Animation createTranslationInAnimation() {
        TranslateAnimation ani = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        ani.setDuration(TRANSLATE_DURATION);
        return ani;
    }

    /**
     * Runs in 200 ms, ending before the 300 ms delay after which onDestroyView removes the views;
     * fill-after holds the panel off screen in that gap.
     */
    private Animation createTranslationOutAnimation() {
        TranslateAnimation ani = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1);
        ani.setDuration(TRANSLATE_DURATION);
        ani.setFillAfter(true);
        return ani;
    }

    /**
     * The full-screen FrameLayout stacks the dim background under the panel, and the panel's
     * bottom gravity keeps it at the screen's lower edge.
     */
    private View createView() {
        FrameLayout parent = new FrameLayout(getActivity());
        parent.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        mBg = new View(getActivity());
        mBg.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Alpha 136 of 255 gives a black overlay at roughly 53% opacity.
        mBg.setBackgroundColor(Color.argb(136, 0, 0, 0));
        // This id lets onClick recognise a background tap and apply the outside-touch rule.
        mBg.setId(BG_VIEW_ID);
        mBg.setOnClickListener(this);
        mPanel = new LinearLayout(getActivity());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        mPanel.setLayoutParams(lp);
        mPanel.setOrientation(LinearLayout.VERTICAL);

        //适配部分手机nav bar，使背景扩大至屏幕大小
        int heightBar = getNavBarHeight(getActivity());
        // Bottom padding equal to the navigation bar height lifts the panel above that bar, while
        // the overlay still covers the rest of the screen.
        parent.setPadding(0, 0, 0, heightBar);

        parent.addView(mBg);
        parent.addView(mPanel);
        return parent;
    }

    /**
     * @return the height of the on-screen navigation bar, or 0 if there is none
     */
    public int getNavBarHeight(Context c) {
        // Returns 0 on platforms before API 14, on devices with a hardware menu or back key, and
        // when the system dimension resource is not found.
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            boolean hasMenuKey = ViewConfiguration.get(c).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            // A device without either hardware key is taken to show an on-screen navigation bar.
            if (!hasMenuKey && !hasBackKey) {
                //The device has a navigation bar
                Resources resources = c.getResources();
                int orientation = getResources().getConfiguration().orientation;
                int resourceId;
                // Large screens read navigation_bar_height_landscape in landscape; other devices
                // read navigation_bar_width there instead.
                if (isTablet(c)) {
                    resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
                } else {
                    resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
                }
                if (resourceId > 0) {
                    return getResources().getDimensionPixelSize(resourceId);
                }
            }
        }
        return result;
    }

    /**
     * @return Whether the device is a tablet
     */
    private boolean isTablet(Context c) {
        // True for large and xlarge screen layouts, because the masked size value is compared as
        // at least SCREENLAYOUT_SIZE_LARGE.
        return (c.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private String getCancelButtonTitle() {
        return getArguments().getString(ARG_CANCEL_BUTTON_TITLE);
    }

    /**
     * Picks a background from the item's position: a single item gets singleBackground; otherwise
     * the first gets firstBackground, the last gets lastBackground and any in between get the
     * middle one. With four titles, indexes 0..3 get first, middle, middle, last.
     */
    private Drawable getOtherButtonBg(String[] itemTitles, int i) {
        Drawable bg = null;
        if (itemTitles.length == 1) {
            bg = mAttrs.singleBackground;
        } else if (itemTitles.length == 2) {
            if (i == 0) {
                bg = mAttrs.firstBackground;
            } else if (i == 1) {
                bg = mAttrs.lastBackground;
            }
        } else if (itemTitles.length > 2) {
            if (i == 0) {
                bg = mAttrs.firstBackground;
            } else if (i == itemTitles.length - 1) {
                bg = mAttrs.lastBackground;
            } else {
                bg = mAttrs.getMiddleBackground();
            }
        }
        return bg;
    }

    private String[] getOtherButtonTitles() {
        return getArguments().getStringArray(ARG_OTHER_BUTTON_TITLES);
    }

    /**
     * Read on every click rather than cached; a missing key gives false.
     */
    private boolean getCancelableOnTouchOutside() {
        return getArguments().getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE);
    }

    /**
     * Dismiss the action sheet.
     */
    public void dismiss() {
        // The guard makes repeated calls harmless: only the first call after a show() schedules a
        // removal.
        if (!mDismissed) {
            mDismissed = true;
            // The removal is posted to the handler, so it runs after the current click handling
            // ends; this lets onClick set isCancel before onDestroyView reports it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Popping the back-stack entry added by show() and then removing the fragment
                    // keeps the back stack and the fragment list in step.
                    getFragmentManager().popBackStack();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(ActionSheet.this);
                    ft.commitAllowingStateLoss();
                }
            });
        }
    }

    /**
     * Set the action sheet listener.
     */
    public void setActionSheetListener(ActionSheetListener listener) {
        mListener = listener;
    }

    /**
     * Starts from the Attributes defaults and replaces each one only where the theme's
     * actionSheetStyle supplies a value; indexes 0 to 11 follow the order of
     * Styleables.ViewStyles.ActionSheet.
     */
    private Attributes readAttribute() {
        Attributes attr = new Attributes(getActivity());
        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(null,
                Styleables.ViewStyles.ActionSheet, R.attr.actionSheetStyle, 0);
        Drawable bg = ta.getDrawable(0);
        if (bg != null) {
            attr.panelBackground = bg;
        }
        bg = ta.getDrawable(1);
        if (bg != null) {
            attr.cancelBackground = bg;
        }
        bg = ta.getDrawable(2);
        if (bg != null) {
            attr.firstBackground = bg;
        }
        bg = ta.getDrawable(3);
        if (bg != null) {
            attr.middleBackground = bg;
        }
        bg = ta.getDrawable(4);
        if (bg != null) {
            attr.lastBackground = bg;
        }
        bg = ta.getDrawable(5);
        if (bg != null) {
            attr.singleBackground = bg;
        }
        // Colours and dimensions pass the current default as the fallback, so an attribute missing
        // from the style leaves that default unchanged.
        attr.cancelTextColor = ta.getColor(6, attr.cancelTextColor);
        attr.otherTextColor = ta.getColor(7, attr.otherTextColor);
        attr.panelPadding = (int) ta.getDimension(8, attr.panelPadding);
        attr.otherMarginTop = (int) ta.getDimension(9, attr.otherMarginTop);
        attr.cancelMarginTop = (int) ta.getDimension(10, attr.cancelMarginTop);
        // The text size is read in whole pixels and later applied with COMPLEX_UNIT_PX, so no
        // density scaling happens a second time.
        attr.textSize = ta.getDimensionPixelSize(11, (int) (attr.textSize));
        ta.recycle();
        return attr;
    }

    /**
     * Show the action sheet.
     *
     * @param fm  the FragmentManager
     * @param tag the tag
     */
    public void show(final FragmentManager fm, final String tag) {
        // Shows only when currently dismissed and when the FragmentManager is still alive;
        // mDismissed is cleared at once, so a second call before the post runs does nothing.
        if (mDismissed && !fm.isDestroyed()) {
            mDismissed = false;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(ActionSheet.this, tag);
                    // The back-stack entry lets the back key pop the sheet, which goes through
                    // onDestroyView and reports a cancel.
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                }
            });
        }
    }


    /**
     * A background tap does nothing unless outside-touch cancelling is on; every other click
     * dismisses the sheet, and only item buttons also notify onItemClick.
     */
    public void onClick(View v) {
        if (v.getId() != BG_VIEW_ID
                || getCancelableOnTouchOutside()) {
            dismiss();
            if (v.getId() != CANCEL_BUTTON_ID
                    && v.getId() != BG_VIEW_ID) {
                if (mListener != null) {
                    // Turns the button id back into a zero-based item index, for example id 103
                    // gives 103 - 100 - 1 = 2.
                    mListener.onItemClick(this, v.getId() - CANCEL_BUTTON_ID - 1);
                }
                isCancel = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the saved shown state so a re-created sheet still has the right value for
        // show() and dismiss() to check.
        if (savedInstanceState != null) {
            mDismissed = savedInstanceState.getBoolean(EXTRA_DISMISSED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any open soft keyboard before the sheet appears.
        if (imm.isActive()) {
            View focus = getActivity().getCurrentFocus();
            if (focus != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }

        mAttrs = readAttribute();
        mView = createView();
        // The sheet's view goes into the window's decor view rather than into a fragment
        // container, so it lays over the whole activity including the action bar.
        mGroup = ((ViewGroup) getActivity().getWindow().getDecorView());
        createItems();
        mGroup.addView(mView);
        mBg.startAnimation(createAlphaInAnimation());
        mPanel.startAnimation(createTranslationInAnimation());
        // The base Fragment returns no view here, so the fragment itself holds no layout; the
        // sheet lives only in the decor view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The out animations play before removal, and the view is detached after ALPHA_DURATION,
        // the longer of the two animation lengths.
        mPanel.startAnimation(createTranslationOutAnimation());
        mBg.startAnimation(createAlphaOutAnimation());
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGroup.removeView(mView);
            }
        }, ALPHA_DURATION);
        // The listener is told about the dismissal as the view is destroyed, passing false only
        // after an item button was clicked.
        if (mListener != null) {
            mListener.onDismiss(this, isCancel);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only mDismissed is saved; titles and the outside-touch flag come back through the
        // fragment arguments.
        outState.putBoolean(EXTRA_DISMISSED, mDismissed);
    }

    /**
     * ActionSheet builder.
     */
    public static class Builder {
        private Context context;
        private FragmentManager fragmentManager;
        private String cancelButtonTitle;
        private String[] otherButtonTitles;
        private boolean cancelableOnTouchOutside;
        private ActionSheetListener listener;
        /**
         * Tag under which the fragment is added unless changed.
         */
        private String tag = "actionSheet";

        public Builder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        /**
         * Return the arguments to show sheet.
         */
        public Bundle toBundle() {
            // Keys match those read by the ActionSheet getters; the listener is not part of the
            // bundle and is set on the instance only.
            Bundle b = new Bundle();
            b.putString(ARG_CANCEL_BUTTON_TITLE, cancelButtonTitle);
            b.putStringArray(ARG_OTHER_BUTTON_TITLES, otherButtonTitles);
            b.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, cancelableOnTouchOutside);
            return b;
        }

        /**
         * Set the title of cancel button.
         *
         * @param resId The string resource of title.
         */
        public Builder setCancelButtonTitleRes(int resId) {
            return setCancelButtonTitle(context.getString(resId));
        }

        /**
         * Set the listener of ActionSheet.
         *
         * @param listener The listener.
         */
        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Set the title of cancel button.
         *
         * @param title The title of cancel button.
         */
        public Builder setCancelButtonTitle(String title) {
            cancelButtonTitle = title;
            return this;
        }

        /**
         * Set if the dialog is cancelable when touch outside.
         */
        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            cancelableOnTouchOutside = cancelable;
            return this;
        }

        /**
         * Set the other buttons' title.
         *
         * @param titles The titles of other buttons.
         */
        public Builder setOtherButtonTitles(String... titles) {
            otherButtonTitles = titles;
            return this;
        }

        /**
         * Create and show a ActionSheet.
         */
        public ActionSheet show() {
            // Creating the fragment through instantiate with the bundle as its arguments lets the
            // framework rebuild it with the same titles.
            ActionSheet actionSheet = (ActionSheet) Fragment.instantiate(context, ActionSheet.class.getName(), toBundle());
            actionSheet.setActionSheetListener(listener);
            actionSheet.show(fragmentManager, tag);
            return actionSheet;
        }
    }


    /**
     * Styling values for one sheet, with code defaults that readAttribute() overrides from the
     * theme.
     */
    private static class Attributes {
        /**
         * Drawable.
         */
        Drawable panelBackground;
        Drawable cancelBackground;
        Drawable firstBackground;
        Drawable middleBackground;
        Drawable lastBackground;
        Drawable singleBackground;

        /**
         * Colors.
         */
        int cancelTextColor = Color.WHITE;
        int otherTextColor = Color.BLACK;

        /**
         * Size.
         */
        int panelPadding;
        int otherMarginTop;
        int cancelMarginTop;
        float textSize;

        private Context context;

        /**
         * Defaults: transparent panel, black cancel button, grey item buttons, 20 dp padding, 2 dp
         * and 10 dp top margins and 16 dp text. On a density-2.0 screen, 20 dp becomes 40 px.
         */
        public Attributes(final Context context) {
            this.context = context;
            panelBackground = new ColorDrawable(Color.TRANSPARENT);
            cancelBackground = new ColorDrawable(Color.BLACK);
            firstBackground = middleBackground = lastBackground = singleBackground =
                    new ColorDrawable(Color.GRAY);
            panelPadding = dipToPx(20);
            otherMarginTop = dipToPx(2);
            cancelMarginTop = dipToPx(10);
            textSize = dipToPx(16);
        }

        /**
         * Converts dp to px and drops any fraction by the int cast, so 1.5 px becomes 1.
         */
        private int dipToPx(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    value, context.getResources().getDisplayMetrics());
        }

        /**
         * When the middle background is a StateListDrawable it is loaded again from the theme at
         * index 3 on each call, so each middle button gets a drawable instance of its own rather
         * than one shared by all of them.
         */
        public Drawable getMiddleBackground() {
            if (middleBackground instanceof StateListDrawable) {
                TypedArray ta = context.getTheme().obtainStyledAttributes(null,
                        Styleables.ViewStyles.ActionSheet, R.attr.actionSheetStyle, 0);
                middleBackground = ta.getDrawable(3);
                ta.recycle();
            }
            return middleBackground;
        }
    }

    /**
     * The action sheet listener for item clicks and dismissal.
     */
    public interface ActionSheetListener {
        /**
         * index is the zero-based position of the clicked title among the other button titles.
         */
        void onItemClick(ActionSheet actionSheet, int index);

        /**
         * isCancel is false only when the dismissal came from an item click.
         */
        void onDismiss(ActionSheet actionSheet, boolean isCancel);
    }
}
