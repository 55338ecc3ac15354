/*
 * Binds each row to the playlist entry at its position: the title, and a status text from the
 * cache's state for that URI. When the row is the playlist's current track and the list is Playing
 * or Paused, PLAYING or PAUSED replaces the cache state. Replacing the playlist or the cache
 * controller redraws every row.
 */
package com.pelvemex.JWPodEN;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The list screens' rows: one per episode of the playlist, with its title and its cache state, or
 * its play state while it is the player's track. A tap opens the episode, a long press builds the
 * row's context menu.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.ViewHolder> {

	public interface EpisodeClickListener {
		void onEpisodeSelected(int trackIndex);
	}

	public interface EpisodeMenuListener {
		void populateContextMenu(ContextMenu menu, int itemIndex);
	}

	/**
	 * Finds the title and status views once per row view, so binding does not search the view tree
	 * again.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView status;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			status = (TextView) row.findViewById(R.id.status);
		}
	}

	private final Context context;
	private final EpisodeClickListener clickListener;
	private final EpisodeMenuListener menuListener;
	private final int rowLayoutResId;
	private Playlist playlist;
	private CacheController cache;

	public EpisodeListAdapter(Context context, EpisodeClickListener clickListener, EpisodeMenuListener menuListener,
			Playlist playlist, CacheController cache, int rowLayoutResId) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cache = cache;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheController(CacheController cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	/** The AudioItem at position, or null. */
	public Object getItem(int position) {
		return (playlist != null && position >= 0 && position < playlist.size()) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// With no playlist the list shows no rows.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The listeners are set once per holder, not on each bind. They read the holder's adapter
		// position when they fire, so a recycled row reports its current position. That position
		// can be -1 (RecyclerView.NO_POSITION) while the row is being removed.
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onEpisodeSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
				menuListener.populateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = (AudioItem) getItem(position);
		holder.title.setText(item != null ? item.title : "");
		// Without a cache controller or an item the row starts from NONE, whose text is empty.
		CacheItem.CacheState state = (item != null && cache != null) ? cache.getState(item.uri) : CacheItem.CacheState.NONE;
		// The track in the player shows its play state.
		if (playlist.isCurrent(position) && playlist.state == AudioService.AudioState.Playing) {
			state = CacheItem.CacheState.PLAYING;
		} else if (playlist.isCurrent(position) && playlist.state == AudioService.AudioState.Paused) {
			state = CacheItem.CacheState.PAUSED;
		}
		holder.status.setText(state.getDisplayText(context));
	}
}
