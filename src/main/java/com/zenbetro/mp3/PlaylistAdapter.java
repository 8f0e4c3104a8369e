package com.zenbetro.mp3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a screen's track list, one per listed track of its playlist, in the screen's own
 * row layout: a marker on the current track, the title and the description.
 */
final class PlaylistAdapter extends BaseAdapter {

	/** The marker of the current track, and of the others. */
	static final String CURRENT = "\u25B6", OTHER = "";

	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Shows another playlist (or the same one changed) in the same list. */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Notifying redraws the list even when the same object is passed back after a change.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	/** The AudioItem listed at the position. */
	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the playlist does.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// Recycled rows are reused, and every field is set below so nothing stale shows.
		if (row == null) {
			row = inflater.inflate(rowLayout, parent, false);
		}
		// Only positions under getCount arrive here, so the playlist is set and the item is not
		// null.
		AudioItem item = (AudioItem) getItem(position);
		((TextView) row.findViewById(R.id.row_marker)).setText(playlist.isCurrentIndex(position) ? CURRENT : OTHER);
		((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
		TextView description = (TextView) row.findViewById(R.id.row_description);
		String detail = item.getDetail();
		description.setText(detail);
		// GONE rather than INVISIBLE, so a row without detail leaves no blank line.
		description.setVisibility(detail != null && detail.length() > 0 ? View.VISIBLE : View.GONE);
		return row;
	}
}
