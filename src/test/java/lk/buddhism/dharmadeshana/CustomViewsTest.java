/*
 * Gives each of the three scrim-inset layouts window insets, draws it into a 100x100 bitmap and
 * checks that only the inset strips take the insetForeground colour. It also checks that a
 * ScrollingTextView's marquee keeps moving after the window loses focus. Native graphics mode
 * makes the draws produce real pixels, so the checks can read colours from the bitmaps. The
 * marquee test pauses the Choreographer so that frames come only as the main looper's clock is
 * advanced.
 */
package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

	/**
	 * Each test gets a new instance of the class, so each test also gets a freshly set-up activity
	 * to build views with.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AttributeSet scrimAttributes() {
		// Opaque red, so that painted pixels compare equal to Color.RED.
		return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
	}

	private static Bitmap drawWithInsets(View view, Rect insets) {
		// The view is measured and laid out at exactly 100x100 before the insets arrive, so the
		// strips are painted inside a known area.
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 100);
		// The layouts' own fitSystemWindows overrides are visible to this package.
		if (view instanceof ScrimInsetsFrameLayout) {
			((ScrimInsetsFrameLayout) view).fitSystemWindows(insets);
		} else if (view instanceof ScrimInsetsLinearLayout) {
			((ScrimInsetsLinearLayout) view).fitSystemWindows(insets);
		} else {
			((ScrimInsetsRelativeLayout) view).fitSystemWindows(insets);
		}
		// A new ARGB_8888 bitmap starts fully transparent, so every pixel the view leaves
		// unpainted reads as Color.TRANSPARENT.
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
			// With left 5, top 10, right 7 and bottom 20, the strips are x 0-4, y 0-9, x 93-99 and
			// y 80-99. (50,5), (50,85), (2,50) and (96,50) fall inside them; (50,12) and (50,78)
			// sit just past the top and bottom strips.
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

	/**
	 * Sizes the bitmap from the view's current width and height, so the view must already have
	 * been laid out.
	 */
	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void scrollingTextViewKeepsItsMarqueeWhenTheWindowLosesFocus() {
		// Frames come as the clock advances, as on a device.
		ShadowChoreographer.setPaused(true);
		// With a 16 ms frame delay, each 16 ms that the looper idles delivers one frame.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		ScrollingTextView text = new ScrollingTextView(activity);
		text.setSingleLine(true);
		text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		text.setText("A title far too long for its line, so it scrolls by");
		activity.setContentView(text, new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
		// 50 ms lets the first layout and the marquee's start run before focus is taken away.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		text.onWindowFocusChanged(false);
		Bitmap before = draw(text);
		// 30 frames of 16 ms each, so about 480 ms in which a running marquee moves its text.
		for (int frame = 0; frame < 30; frame++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
		}
		// The text still scrolls: a stopped marquee stands still at its start.
		assertFalse(before.sameAs(draw(text)));
	}
}
