/*
 * Fills four int arrays once, when the class loads. Each array is indexed by enum ordinal and
 * sized to its enum's constant count. A listed constant maps to a case number starting at 1, and
 * any constant not listed keeps 0. An ordinal lookup therefore gives a case number that does not
 * depend on declaration order.
 */
package com.zenbetro.mp3;

// Ordinal lookup tables for switches over the app's enums.
final class EnumSwitchMaps2 {
    /**
     * This table is sized from PlaylistMode and filled from it: SEQUENTIAL maps to 1 and SHUFFLE
     * to 2.
     */
    static final int[] $SwitchMap$com$zenbetro$mp3$PlayOrder = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$zenbetro$mp3$PlaylistStatus;
    static final int[] $SwitchMap$com$zenbetro$mp3$PlayerState;
    static final int[] $SwitchMap$com$zenbetro$mp3$RepeatMode;

    static {
        try {
            // Each store is guarded on its own. If a constant is absent at run time,
            // NoSuchFieldError is swallowed, that slot stays 0 and the remaining stores still run.
            $SwitchMap$com$zenbetro$mp3$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$zenbetro$mp3$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) { }
        // The three error states map to 1, 2 and 3. Any other PlaylistStatus reads 0.
        $SwitchMap$com$zenbetro$mp3$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$zenbetro$mp3$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$zenbetro$mp3$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$zenbetro$mp3$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) { }
        // Preparing maps to 1, Stopped to 2, Playing to 3 and Paused to 4.
        $SwitchMap$com$zenbetro$mp3$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$zenbetro$mp3$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$zenbetro$mp3$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$zenbetro$mp3$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$zenbetro$mp3$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) { }
        // OFF maps to 1, ONE_TRACK to 2 and ALL_TRACKS to 3. For example, the entry at
        // RepeatMode.ALL_TRACKS.ordinal() holds 3.
        $SwitchMap$com$zenbetro$mp3$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$zenbetro$mp3$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$zenbetro$mp3$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$zenbetro$mp3$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) { }
    }
}
