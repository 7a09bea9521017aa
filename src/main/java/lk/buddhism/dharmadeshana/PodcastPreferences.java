package lk.buddhism.dharmadeshana;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RadioGroup;

/**
 * The preferences screen: whether an episode that is not cached is streamed or downloaded first.
 * The screens read the choice back with getPlayMode on every start.
 */
public class PodcastPreferences extends AndromoActivity implements RadioGroup.OnCheckedChangeListener {

	private static final String KEY_PLAY_MODE = "lk.buddhism.dharmadeshana.PodcastPreferences.PLAY_MODE";

	/** Gets the chosen play mode; STREAM until another is chosen. */
	public static PlayMode getPlayMode(Context context) {
		String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAY_MODE, null);
		return PlayMode.DOWNLOAD.name().equals(mode) ? PlayMode.DOWNLOAD : PlayMode.STREAM;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.podcast_preferences_title);
		RadioGroup group = (RadioGroup) findViewById(R.id.play_mode);
		group.check(getPlayMode(this) == PlayMode.DOWNLOAD ? R.id.play_mode_download : R.id.play_mode_stream);
		group.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		PlayMode mode = checkedId == R.id.play_mode_download ? PlayMode.DOWNLOAD : PlayMode.STREAM;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_PLAY_MODE, mode.name()).apply();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast_preferences);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
