/*
 * Paints a scrim drawable over the system window insets of a LinearLayout. fitSystemWindows stores
 * the insets and turns drawing on. draw then covers the top, bottom, left and right inset strips
 * after the children are drawn. Nothing is painted until both insets and a scrim exist.
 */
package lk.buddhism.dharmadeshana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

	private Rect bounds = new Rect();
	private OnInsetsCallback insetsCallback;
	private Rect insets;
	private Drawable scrim;
	
	public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet, int defStyleRes) {
		super(context, attributeSet, defStyleRes);
		applyAttributes(context, attributeSet, defStyleRes);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		applyAttributes(context, attributeSet, 0);
	}
	
	private void applyAttributes(Context context, AttributeSet attributeSet, int defStyleRes) {
		// Uses the frame layout's styleable, so the same attribute at index 0 supplies the scrim
		// here.
		TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyleRes, 0);
		if (typedArray == null) {
		    return;
		}
		this.scrim = typedArray.getDrawable(0);
		typedArray.recycle();
		// Drawing starts off and is turned on by fitSystemWindows once a scrim exists, so the
		// overridden draw is reached.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (this.insets != null && this.scrim != null) {
		    // The save, translate and restore pin the strips to the visible edges whatever the
		    // scroll offset.
		    int drawCount = canvas.save();
		    canvas.translate(getScrollX(),  getScrollY());
		    // For a 1080x1920 view with insets top 63 and bottom 126: top strip (0,0,1080,63),
		    // bottom strip (0,1794,1080,1920). The side strips run only from 63 to 1794, so
		    // corners are not painted twice.
		    this.bounds.set(0, 0, width, this.insets.top);
		    this.scrim.setBounds(this.bounds);
		    this.scrim.draw(canvas);
		    this.bounds.set(0, height - this.insets.bottom, width, height);
		    this.scrim.setBounds(this.bounds);
		    this.scrim.draw(canvas);
		    this.bounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
		    this.scrim.setBounds(this.bounds);
		    this.scrim.draw(canvas);
		    this.bounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
		    this.scrim.setBounds(this.bounds);
		    this.scrim.draw(canvas);
		    canvas.restoreToCount(drawCount);
		}
	}

	protected boolean 
	fitSystemWindows(Rect insetsRect) {
		// Copied, so the caller's Rect can change without affecting the stored insets. Returning
		// true without super marks the insets consumed.
		this.insets = new Rect(insetsRect);
		setWillNotDraw(this.scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The callback lets an animated scrim invalidate this view; onDetachedFromWindow clears it
		// again.
		if (this.scrim != null) this.scrim.setCallback(this);
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (this.scrim != null) { this.scrim.setCallback(null); }
	}

	public void setOnInsetsCallback(ScrimInsetsLinearLayout.OnInsetsCallback callback) {
		this.insetsCallback = callback;
	}

	public static interface OnInsetsCallback {
	}
};
