/*
 * A toggle button that checks FeatureRestrictions for its featureId on each touch, and moves its
 * label left when checked and right when unchecked by swapping gravity and side padding.
 */
package com.lantavia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ToggleButton;

import com.bd.android.shared.FeatureRestrictions;
import com.lantavia.antivirus.R;

public class BDToggleButton extends ToggleButton {

	Context context = null;

	/**
	 * Feature key looked up in FeatureRestrictions on every touch event.
	 */
	private int featureId;

	public BDToggleButton(Context context) {
		super(context);
		this.context = context;
	}

	public BDToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public BDToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stays true on a restricted release, so that event counts as consumed though super never
		// sees it.
		boolean result = true;

		// When restricted, a release only fires the click without the default toggle handling
		if (!FeatureRestrictions.getInstance(context).isRestricted(featureId)) {
			result = super.onTouchEvent(event);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		} else {
			result = super.onTouchEvent(event);
		}
		return result;
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Skipped in the layout editor; top and bottom padding are kept and only the sides swap.
		if (!isInEditMode()) {
			int padding_narrow = (int) getResources().getDimension(R.dimen.on_off_padding_narrow);
			int padding_wide = (int) getResources().getDimension(R.dimen.on_off_padding_wide);
			int top = getPaddingTop();
			int bottom = getPaddingBottom();
			// Checked puts the narrow gap on the left and the wide one on the right; unchecked
			// mirrors this.
			if (checked) {
				setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				setPadding(padding_narrow, top, padding_wide, bottom);
			} else {
				setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				setPadding(padding_wide, top, padding_narrow, bottom);
			}
		}
	}

}
