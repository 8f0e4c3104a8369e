/*
 * Holds tables that map the ordinals of PlaylistMode, PlaylistStatus, PlayerState and RepeatMode
 * to case numbers starting at 1, so code can branch on these enums by number. Each table has one
 * slot per enum constant from values(), and unlisted constants stay 0, matching no numbered case.
 * The PlayOrder table is keyed by PlaylistMode and the PlaylistError table by PlaylistStatus.
 * Every store sits in its own NoSuchFieldError catch, so a missing constant only leaves a 0.
 */
package com.zenbetro.mp3;

final class ServiceEnumSwitchMap {
    static final int[] $SwitchMap$com$zenbetro$mp3$PlayOrder;
    static final int[] $SwitchMap$com$zenbetro$mp3$PlaylistError;
    static final int[] $SwitchMap$com$zenbetro$mp3$PlayerState;
    static final int[] $SwitchMap$com$zenbetro$mp3$RepeatMode;

    static {
        // SEQUENTIAL gets case 1 and SHUFFLE case 2; any other PlaylistMode constant stays 0.
        $SwitchMap$com$zenbetro$mp3$PlayOrder = new int[PlaylistMode.values().length];
        try {
            $SwitchMap$com$zenbetro$mp3$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$zenbetro$mp3$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        // PlaylistStatus error cases are numbered 1 to 3 in the order of this block.
        $SwitchMap$com$zenbetro$mp3$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$zenbetro$mp3$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e3) {
        }
        try {
            $SwitchMap$com$zenbetro$mp3$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e4) {
        }
        try {
            $SwitchMap$com$zenbetro$mp3$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e5) {
        }
        // Player states are numbered Preparing 1, Stopped 2, Playing 3 and Paused 4.
        $SwitchMap$com$zenbetro$mp3$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$zenbetro$mp3$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e6) {
        }
        try {
            $SwitchMap$com$zenbetro$mp3$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e7) {
        }
        try {
            $SwitchMap$com$zenbetro$mp3$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e8) {
        }
        try {
            $SwitchMap$com$zenbetro$mp3$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e9) {
        }
        // Repeat modes are numbered OFF 1, ONE_TRACK 2 and ALL_TRACKS 3; a constant missing at run
        // time leaves its slot at 0 while the others still load.
        $SwitchMap$com$zenbetro$mp3$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$zenbetro$mp3$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e10) {
        }
        try {
            $SwitchMap$com$zenbetro$mp3$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e11) {
        }
        try {
            $SwitchMap$com$zenbetro$mp3$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e12) {
        }
    }
}
