/*
 * A TextView that always reports itself focused, so focus-dependent TextView behaviour such as a
 * marquee keeps running even when another view holds real focus.
 */
package lk.buddhism.dharmadeshana;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView{

    public ScrollingTextView(Context context) {
	super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attribs) {
	super(context, attribs);
    }

    public ScrollingTextView(Context context, AttributeSet attribs, int defStyle) {
	super(context, attribs, defStyle);
    }

    @Override
    public boolean isFocused() {
	return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
	// Focus losses are dropped, so TextView never sees this view lose focus; onWindowFocusChanged
	// below does the same for window focus.
	if(focused)
	    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
	if(focused)
	    super.onWindowFocusChanged(focused);
    }

}
