/*
 * Extends EditText with a clear icon in the right compound-drawable slot that appears only while
 * the field has focus and contains text, and that empties the field when tapped. The field
 * registers itself as both the focus listener and the text watcher to keep the icon up to date,
 * and it forwards focus changes to one external listener set through setOnFocusChangeListener.
 */
package com.belretra.traffic.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.belretra.traffic.Styleables;
import com.belretra.traffic.shareflow.R;

public class ClearableEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {

    private Drawable clearIcon;
    // The defaults of the constructors that read no attributes; the fallback of 20 is in pixels.
    private int clearIconResId = R.mipmap.common_input_box_clear;
    private int clearIconWidth = 20, clearIconHeight = 20;
    /**
     * Holds the listener passed to setOnFocusChangeListener, since the real focus listener slot is
     * taken by this view itself.
     */
    private OnFocusChangeListener externalFocusListener;

    public ClearableEditText(Context context) {
        super(context);
        initView();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attribute indexes 0 to 2 give the icon resource, width and height; missing width or
        // height falls back to 20 px.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.ViewStyles.ClearableEditText);
        clearIconResId = a.getResourceId(0, R.mipmap.common_input_box_clear);
        clearIconWidth = (int) a.getDimension(1, 20);
        clearIconHeight = (int) a.getDimension(2, 20);
        a.recycle();

        initView();
    }

    /**
     * Replaces only the right drawable and keeps the other three slots unchanged.
     */
    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }


    private void initView() {
        // A right drawable already set on the view is used as the clear icon; only without one is
        // the resource icon loaded.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(clearIconResId);
        }
        // Bounds are required because setCompoundDrawables draws a drawable at its bounds; without
        // them the icon would have zero size.
        clearIcon.setBounds(0, 0, clearIconWidth, clearIconHeight);
        setClearIconVisible(false);
        // super is called because this class's own setOnFocusChangeListener only stores the
        // external listener.
        super.setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }


    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        externalFocusListener = l;
    }

    /**
     * 当ClearEditText焦点发生变化的时候，判断里面字符串长度设置清除图标的显示与隐藏
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
        if (externalFocusListener != null) {
            externalFocusListener.onFocusChange(v, hasFocus);
        }
    }

    /**
     * 当输入框里面内容发生变化的时候回调的方法
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The icon shows only while the field is focused and non-empty, so text set on an
        // unfocused field does not reveal it.
        setClearIconVisible(hasFocus() && s.length() > 0);
    }

    public void afterTextChanged(Editable s) {

    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps are checked only while the icon is shown, so with the icon hidden the right edge
        // behaves as normal text area.
        if (getCompoundDrawables()[2] != null) {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A tap counts when it lands within the icon's intrinsic width from the right
                // padding edge; for example, width 300, right padding 10 and intrinsic width 40
                // need x > 250.
                boolean touchable = event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth());
                if (touchable) {
                    this.setText("");
                    // Turning the up event into a cancel before passing it on keeps the base class
                    // from treating the clearing tap as an ordinary click.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
