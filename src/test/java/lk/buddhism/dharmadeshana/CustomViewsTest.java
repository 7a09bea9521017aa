package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AttributeSet scrimAttributes() {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
	}

	private static Bitmap drawWithInsets(View view, Rect insets) {
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 100);
		// The layouts' own fitSystemWindows overrides are visible to this package.
		assertTrue(view instanceof ScrimInsetsFrameLayout ? ((ScrimInsetsFrameLayout) view).fitSystemWindows(insets)
				: view instanceof ScrimInsetsLinearLayout ? ((ScrimInsetsLinearLayout) view).fitSystemWindows(insets)
				: ((ScrimInsetsRelativeLayout) view).fitSystemWindows(insets));
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void scrimLayoutsPaintOnlyTheInsetStrips() {
		View[] layouts = { new ScrimInsetsFrameLayout(activity, scrimAttributes()),
				new ScrimInsetsLinearLayout(activity, scrimAttributes()),
				new ScrimInsetsRelativeLayout(activity, scrimAttributes()) };
		for (View layout : layouts) {
			Bitmap bitmap = drawWithInsets(layout, new Rect(5, 10, 7, 20));
			assertEquals(Color.RED, bitmap.getPixel(50, 5));
			assertEquals(Color.RED, bitmap.getPixel(50, 85));
			assertEquals(Color.RED, bitmap.getPixel(2, 50));
			assertEquals(Color.RED, bitmap.getPixel(96, 50));
			assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
			assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 12));
			assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 78));
		}
	}

	@Test
	public void scrollingTextViewKeepsItsMarqueeWhenTheWindowLosesFocus() {
		ScrollingTextView text = new ScrollingTextView(activity);
		text.setSingleLine(true);
		text.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
		activity.setContentView(text);
		text.onWindowFocusChanged(false);
		assertTrue(text.isFocused());
	}
}
