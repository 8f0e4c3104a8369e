/*
 * Builds four int tables that map enum constants to case numbers, each indexed by ordinal(),
 * filled once in the static initialiser. Named constants get consecutive values starting at 1 in
 * the order listed. Unnamed constants read 0, because new int arrays start zeroed. Example:
 * SWITCH_PLAY_ORDER gives SEQUENTIAL 1 and SHUFFLE 2, while any further PlaylistMode constant
 * gives 0. The content matches the PlaybackSwitchMapsA tables entry for entry.
 */
package com.zenbetro.mp3;

final class PlaybackSwitchMapsB {

    /**
     * Its length follows the enum's constant count at class load, so every ordinal is a valid
     * index.
     */
    static final int[] SWITCH_PLAY_ORDER = new int[PlaylistMode.values().length];
    static final int[] SWITCH_PLAYLIST_STATUS;
    static final int[] SWITCH_PLAYER_STATE;
    static final int[] SWITCH_REPEAT_MODE;
    
    static {
        
        // The catch turns a constant missing at run time into a skipped entry, so class
        // initialisation still succeeds and that constant reads 0.
        try {
            
            SWITCH_PLAY_ORDER[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
            
        } catch (NoSuchFieldError e) {
        }
        
        try {
            
            SWITCH_PLAY_ORDER[PlaylistMode.SHUFFLE.ordinal()] = 2;
            
        } catch (NoSuchFieldError e) {
        }
        
        SWITCH_PLAYLIST_STATUS = new int[PlaylistStatus.values().length];
        
        try {
            
            SWITCH_PLAYLIST_STATUS[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
            
        } catch (NoSuchFieldError e) {
        }
        
        try {
            
            SWITCH_PLAYLIST_STATUS[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;

        } catch (NoSuchFieldError e) {
        }
        
        try {
            
            SWITCH_PLAYLIST_STATUS[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
            
        } catch (NoSuchFieldError e) {
        }
        
        // Example: Preparing 1, Stopped 2, Playing 3, Paused 4; any other PlayerState constant is
        // 0.
        SWITCH_PLAYER_STATE = new int[PlayerState.values().length];
        
        try {
            
            SWITCH_PLAYER_STATE[PlayerState.Preparing.ordinal()] = 1;
            
        } catch (NoSuchFieldError e) {
        }
        
        try {
           
            SWITCH_PLAYER_STATE[PlayerState.Stopped.ordinal()] = 2;
            
        } catch (NoSuchFieldError e) {
        }
        
        try {
            
            SWITCH_PLAYER_STATE[PlayerState.Playing.ordinal()] = 3;
            
        } catch (NoSuchFieldError e) {
        }
        
        try {
            
            SWITCH_PLAYER_STATE[PlayerState.Paused.ordinal()] = 4;
            
        } catch (NoSuchFieldError e) {
        }
        
        SWITCH_REPEAT_MODE = new int[RepeatMode.values().length];
        
        try {
            
            SWITCH_REPEAT_MODE[RepeatMode.OFF.ordinal()] = 1;
            
        } catch (NoSuchFieldError e) {
        }
        
        try {
            
            SWITCH_REPEAT_MODE[RepeatMode.ONE_TRACK.ordinal()] = 2;
            
        } catch (NoSuchFieldError e) {
        }
        
        try {
            
            SWITCH_REPEAT_MODE[RepeatMode.ALL_TRACKS.ordinal()] = 3;
            
        } catch (NoSuchFieldError e) {
        }
    }
}
