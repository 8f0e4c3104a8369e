/*
 * Holds one parsed playlist entry for a PlaylistParser: four text fields and a list of child
 * entries. All of them are mutable and start out empty rather than null.
 */
package com.zenbetro.mp3;

import java.util.ArrayList;
import java.util.List;

final class PlaylistEntry {
    final PlaylistParser owner;

    String title;
    String subtitle;
    String label;
    String detail;
    /**
     * entries is a raw List, so its element type is not checked when items are added.
     */
    List entries;

    private PlaylistEntry(PlaylistParser parent) {
        owner = parent;

        title = "";
        subtitle = "";
        label = "";
        detail = "";
        entries = new ArrayList();
    }

    /**
     * The byte argument is never read. This constructor only forwards the parent.
     */
    PlaylistEntry(PlaylistParser parent, byte unused) {
        this(parent);
    }
}
