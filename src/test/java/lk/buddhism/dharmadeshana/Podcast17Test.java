/*
 * Builds podcast 17's list activity and then its episode screen for track 1, with real audio and
 * cache services run by ServiceHost. It then picks context entry 11 on the episode screen and
 * checks that episode-2.mp3 is cached and is playing from the local file at track index 1. The
 * list stays alive throughout, because the episode screen's request passes through it.
 */
package lk.buddhism.dharmadeshana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The path of podcast 17 that the screen tests do not take: its episode screen's "download and play" goes through the
 * list screen's PendingIntent.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast17Test {

	@Test
	public void theEpisodeScreenDownloadsAndPlaysItsTrack() throws Exception {
		PodcastHostProcess.start();
		// Storage reports mounted, and every media source reports 120000 ms with no preparation
		// delay.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ServiceHost host = new ServiceHost();
		AudioCacheService cacheService = (AudioCacheService) host.service(AudioCacheService.class.getName());
		AudioService audioService = (AudioService) host.service(AudioService.class.getName());
		// The list is set up and its services run before the episode screen opens, so it is in
		// place when the episode screen's request reaches it.
		ActivityController<?> list = Robolectric.buildActivity(Podcast_1609617344_8013895786.class).setup();
		host.runServices();
		// TRACK_INDEX 1 is the second track, which is why the assertions expect episode-2.mp3 and
		// trackIndex 1.
		ActivityController<?> screen = Robolectric.buildActivity(Podcast_1609617344_8013895786_Episode.class,
				new Intent().putExtra("TRACK_INDEX", 1)).setup();
		Activity episode = (Activity) screen.get();
		host.runServices();
		// Group 0, item id 11 is the episode screen's download-and-play entry; services run
		// afterwards so the download and playback finish.
		episode.onContextItemSelected(new ContextMenuBuilder(episode).add(0, 11, 0, ""));
		host.runServices();
		assertTrue(cacheService.hasFile("http://localhost:8089/audio/episode-2.mp3"));
		assertTrue(audioService.isPlaying() && audioService.isPlayingLocalFile());
		assertEquals(1, audioService.trackIndex);
		// Stopped screens leave no receivers behind for the tests that follow.
		screen.pause().stop().destroy();
		// The list is torn down too, since it was still registered.
		list.pause().stop().destroy();
	}
}
