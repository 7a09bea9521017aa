package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.RadioButton;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void clockTextTurnsToHoursAtOneHour() {
		assertEquals("0:00", TimeFormatter.formatMillis(999));
		assertEquals("59:59", TimeFormatter.formatMillis(3599999));
		assertEquals("1:00:00", TimeFormatter.formatMillis(3600000));
		assertEquals("2:05", TimeFormatter.formatSeconds(125));
	}

	@Test
	public void dateParserReadsFeedAndTagDatesAndGivesNullOnGarbage() {
		assertEquals(1577934245000L, DateParser.parse("Thu, 02 Jan 2020 03:04:05 +0000").getTime());
		assertEquals(1577934245000L, DateParser.parse("Thu, 02 Jan 2020 03:04:05 GMT").getTime());
		assertEquals(1577934245000L, DateParser.parse("2020-01-02T03:04:05Z").getTime());
		assertEquals(1577934245000L, DateParser.parse("2020-01-02T08:34:05+05:30").getTime());
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		day.setTime(DateParser.parse("2020-01-02"));
		assertEquals(2, day.get(Calendar.DAY_OF_MONTH));
		day.setTime(DateParser.parse("1999"));
		assertEquals(1999, day.get(Calendar.YEAR));
		assertNull(DateParser.parse("soon"));
		assertNull(DateParser.parse("2020-13-45"));
		assertNull(DateParser.parse(null));
	}

	@Test
	public void downloadChosenOnThePreferencesScreenIsReadBackOnTheNextStart() {
		assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));
		ActivityController<PodcastPreferences> screen = Robolectric.buildActivity(PodcastPreferences.class).setup();
		((RadioButton) screen.get().findViewById(R.id.play_mode_download)).performClick();
		screen.pause().stop().destroy();
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));
		PodcastPreferences again = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		assertEquals(true, ((RadioButton) again.findViewById(R.id.play_mode_download)).isChecked());
	}

	@Test
	public void blinkTimerRunsRepeatedlyWithoutStackingUntilStopped() {
		final int[] runs = { 0 };
		BlinkTimer timer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				runs[0]++;
			}
		});
		timer.start();
		timer.start();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(4, runs[0]);
		timer.stop();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(4, runs[0]);
	}
}
