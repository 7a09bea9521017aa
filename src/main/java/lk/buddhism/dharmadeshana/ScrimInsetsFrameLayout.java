/*
 * Paints a scrim drawable over the system window insets of a FrameLayout. The drawable comes from
 * index 0 of the ScrimInsetsFrameLayout styleable. fitSystemWindows stores the insets and turns
 * drawing on, and draw then covers the top, bottom, left and right inset strips on top of the
 * children. Nothing is painted until both insets and a scrim exist.
 */
package lk.buddhism.dharmadeshana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

	private Rect bounds = new Rect();
	private OnInsetsCallback insetsCallback;
	private Rect insets;
	private Drawable scrim;
	
	public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet, int defStyleRes) {
		super(context, attributeSet, defStyleRes);
		applyAttributes(context, attributeSet, defStyleRes);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		applyAttributes(context, attributeSet, 0);
	}
	
	private void applyAttributes(Context context, AttributeSet attributeSet, int defStyleRes) {
		TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyleRes, 0);
		if (typedArray == null) {
		    return;
		}
		this.scrim = typedArray.getDrawable(0);
		typedArray.recycle();
		// Drawing starts off; fitSystemWindows turns it back on once a scrim exists, so the
		// overridden draw is reached.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (this.insets != null && this.scrim != null) {
		    // Translating by the scroll offset keeps the strips fixed to the view's edges while
		    // content scrolls; restoreToCount undoes the translate.
		    int drawCount = canvas.save();
		    canvas.translate(getScrollX(),  getScrollY());
		    // For a 1080x1920 view with insets top 63, bottom 126, left and right 0, the strips
		    // are: top (0,0,1080,63), bottom (0,1794,1080,1920), and two zero-width sides. The
		    // side strips span only between top and bottom, so each corner is painted once.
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
		// Copied, so later changes to the caller's Rect leave the stored insets alone. Returning
		// true without calling super reports the insets as consumed.
		this.insets = new Rect(insetsRect);
		setWillNotDraw(this.scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering the view as callback lets an animated scrim ask for redraws. It is cleared
		// on detach so the drawable drops its link to the view.
		if (this.scrim != null) this.scrim.setCallback(this);
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (this.scrim != null) { this.scrim.setCallback(null); }
	}

	public void setOnInsetsCallback(ScrimInsetsFrameLayout.OnInsetsCallback callback) {
		this.insetsCallback = callback;
	}

	public static interface OnInsetsCallback {
	}
};
