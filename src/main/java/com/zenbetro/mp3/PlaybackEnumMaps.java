/*
 * Builds four int arrays indexed by enum ordinal, each mapping a listed constant to a 1-based case
 * number. COMPLETION_STATUS_VALUES is keyed by PlaylistMode, PLAYLIST_ERROR_VALUES by
 * PlaylistStatus and CACHE_STATUS_VALUES by RepeatMode. Ordinals that are not listed stay 0. Each
 * store is wrapped in try/catch for NoSuchFieldError, so a constant absent at run time leaves a 0
 * instead of failing class initialisation.
 */
package com.zenbetro.mp3;

// Ordinal lookup tables used by switch statements over these enums.
final class PlaybackEnumMaps {
    /**
     * Sizing by values().length gives a slot to every ordinal. For example, if ONE_TRACK had
     * ordinal 1, CACHE_STATUS_VALUES[1] would hold 2.
     */
    static final int[] COMPLETION_STATUS_VALUES = new int[PlaylistMode.values().length];
    static final int[] PLAYLIST_ERROR_VALUES;
    static final int[] PLAYER_STATE_VALUES;
    static final int[] CACHE_STATUS_VALUES;

    static {
        try {
            COMPLETION_STATUS_VALUES[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            COMPLETION_STATUS_VALUES[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        PLAYLIST_ERROR_VALUES = new int[PlaylistStatus.values().length];
        try {
            PLAYLIST_ERROR_VALUES[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYLIST_ERROR_VALUES[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYLIST_ERROR_VALUES[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Each final array is created once, just before its entries are stored.
        PLAYER_STATE_VALUES = new int[PlayerState.values().length];
        try {
            PLAYER_STATE_VALUES[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYER_STATE_VALUES[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYER_STATE_VALUES[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYER_STATE_VALUES[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        CACHE_STATUS_VALUES = new int[RepeatMode.values().length];
        try {
            CACHE_STATUS_VALUES[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CACHE_STATUS_VALUES[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CACHE_STATUS_VALUES[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
