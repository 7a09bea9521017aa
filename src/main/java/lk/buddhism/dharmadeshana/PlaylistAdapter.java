package lk.buddhism.dharmadeshana;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast's playlist: title, description, date and the item's state. The current
 * row shows the playlist's playback state; the other rows show the download state the cache
 * service holds for them. A click and a long-press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	/** Told of a click on a row. */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/** Fills the context menu of a long-pressed row. */
	public interface ContextMenuListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;
	private AudioCacheContract cacheService;

	/** playlist and cacheService may be null: the adapter can be created before either is there. */
	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, AudioCacheContract cacheService, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cacheService = cacheService;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** null drops the cache service, so the rows stop querying it. */
	public void setCacheService(AudioCacheContract cacheService) {
		this.cacheService = cacheService;
		notifyDataSetChanged();
	}

	/** The item of the row, or null. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		holder.titleText.setText(item.title != null && item.title.length() > 0 ? item.title : context.getString(R.string.track_has_no_title));
		setText(holder.descriptionText, item.description);
		Date date = DateParser.parse(item.date);
		setText(holder.dateText, date != null ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE) : item.date);
		setText(holder.statusText, getStatusText(item, position));
	}

	private static void setText(TextView view, String text) {
		view.setText(text);
		view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * On the current row a playing or paused playlist tells the state. Elsewhere the playing states
	 * the cache may still hold are out of date: the row shows whether the file is downloaded.
	 */
	private String getStatusText(AudioItem item, int position) {
		boolean downloaded = cacheService != null && cacheService.hasFile(item.uri);
		CacheItem.CacheState state = cacheService != null ? cacheService.getStatus(item.uri) : CacheItem.CacheState.NONE;
		AudioService.PlaybackState playbackState = playlist.isCurrentIndex(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
		if (playbackState == AudioService.PlaybackState.Preparing) {
			return context.getString(R.string.buffering);
		} else if (playbackState == AudioService.PlaybackState.Playing) {
			state = downloaded || !item.isRemote() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			state = CacheItem.CacheState.PAUSED;
		} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.PAUSED) {
			state = downloaded ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
		}
		return state.getLabel(context);
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView titleText;
		final TextView descriptionText;
		final TextView dateText;
		final TextView statusText;

		ViewHolder(View itemView) {
			super(itemView);
			titleText = (TextView) itemView.findViewById(R.id.title_text);
			descriptionText = (TextView) itemView.findViewById(R.id.description_text);
			dateText = (TextView) itemView.findViewById(R.id.date_text);
			statusText = (TextView) itemView.findViewById(R.id.status_text);
			itemView.setOnClickListener(this);
			// The screen never registers the list for a context menu: each row opens its own.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.populateContextMenu(menu, getAdapterPosition());
		}
	}
}
