package com.zenbetro.mp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a remote playlist in the extended M3U format into a PlaylistEntry whose title is the
 * playlist's name ("#PLAYLIST:") and whose entries are its tracks. Each track entry holds the
 * title and artist of its "#EXTINF:length,Artist - Title" line in title and subtitle, the length
 * in seconds ("-1" for a live stream) in detail, and the track's address in label.
 */
final class PlaylistParser {

	PlaylistEntry parse(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		PlaylistEntry root = new PlaylistEntry(this, (byte) 0);
		// next gathers the #EXTINF fields until the address line that completes it.
		PlaylistEntry next = new PlaylistEntry(this, (byte) 0);
		String line;
		while ((line = reader.readLine()) != null) {
			// Trimming lets indented lines and trailing spaces match.
			line = line.trim();
			if (line.startsWith("#PLAYLIST:")) {
				root.title = line.substring("#PLAYLIST:".length()).trim();
			} else if (line.startsWith("#EXTINF:")) {
				String info = line.substring("#EXTINF:".length());
				int comma = info.indexOf(',');
				String name = comma >= 0 ? info.substring(comma + 1).trim() : "";
				// "#EXTINF:-1,Artist - Title" gives detail "-1", subtitle "Artist" and title
				// "Title". Without a comma the whole text is the detail and the title is "".
				next.detail = (comma >= 0 ? info.substring(0, comma) : info).trim();
				// The split is at the first " - ", so later dashes stay in the title.
				int dash = name.indexOf(" - ");
				if (dash >= 0) {
					next.subtitle = name.substring(0, dash).trim();
					name = name.substring(dash + 3).trim();
				}
				next.title = name;
			} else if (line.length() > 0 && !line.startsWith("#")) {
				next.label = line;
				root.entries.add(next);
				next = new PlaylistEntry(this, (byte) 0);
			}
		}
		return root;
	}
}
