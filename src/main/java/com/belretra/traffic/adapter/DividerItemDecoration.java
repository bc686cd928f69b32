/*
 * Draws dividers around each visible RecyclerView child using the theme's android:listDivider
 * drawable. onDraw runs both passes on every frame, so each child gets a horizontal strip below it
 * and a vertical strip at its right edge. One drawable serves every strip, with its bounds reset
 * before each draw. No item offsets are added, so the strips lie in whatever space margins leave.
 */
package com.belretra.traffic.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private static final int[] ATTRS = new int[]{ android.R.attr.listDivider };

	private Drawable divider;

	public DividerItemDecoration(Context context) {
		// Reads the theme's listDivider attribute; the TypedArray is recycled at once, as the
		// framework requires.
		TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
		divider = styledAttributes.getDrawable(0);
		styledAttributes.recycle();
	}

	public void drawVertical(Canvas canvas, RecyclerView parent) {
		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			// Strip below the child: its top is the child's bottom plus bottom margin and its
			// height the drawable's intrinsic height, so a bottom of 200, margin 0 and height 2
			// give 200 to 202.
			final int left = child.getLeft() - params.leftMargin;
			final int right = child.getRight() + params.rightMargin + divider.getIntrinsicWidth();
			final int dTop = child.getBottom() + params.bottomMargin;
			final int dBottom = dTop + divider.getIntrinsicHeight();

			divider.setBounds(left, dTop, right, dBottom);
			divider.draw(canvas);
		}
	}

	public void drawHorizontal(Canvas canvas, RecyclerView parent) {
		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			// Strip at the right: spans the child's height with margins and starts at its right
			// edge plus right margin, so right 300, margin 4 and width 2 give 304 to 306.
			final int top = child.getTop() - params.topMargin;
			final int bottom = child.getBottom() + params.bottomMargin;
			final int left = child.getRight() + params.rightMargin;
			final int right = left + divider.getIntrinsicWidth();

			divider.setBounds(left, top, right, bottom);
			divider.draw(canvas);
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		drawVertical(c, parent);
		drawHorizontal(c, parent);
	}
}
