/*
 * Lookup tables that map the ordinals of PlaylistMode, PlaylistStatus, PlayerState and RepeatMode
 * constants to case numbers starting at 1, for switch statements over those enums. Each table has
 * one slot per constant, and any constant not listed keeps 0, so a switch on it reaches only its
 * default. Every assignment has its own try. If one constant is missing at run time and raises
 * NoSuchFieldError, only that slot stays 0 and the class still loads.
 */
package com.zenbetro.mp3;

final class EnumSwitchMaps4 
{
	/**
	 * Sized in its own initializer, which runs before the static block because static initializers
	 * run in textual order.
	 */
	static final int[] PLAY_ORDER = new int[PlaylistMode.values().length];
	static final int[] PLAYLIST_ERROR;
	static final int[] PLAYER_STATE;
	static final int[] REPEAT_MODE;
	
    static 
    {
        try 
        {
        	PLAY_ORDER[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } 
        catch (final NoSuchFieldError e) 
        {
        }

        try 
        {
        	PLAY_ORDER[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } 
        catch (final NoSuchFieldError e) 
        {
        }
        
        PLAYLIST_ERROR = new int[PlaylistStatus.values().length];

        try 
        {
        	PLAYLIST_ERROR[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } 
        catch (final NoSuchFieldError e) 
        {
        }

        try 
        {
        	PLAYLIST_ERROR[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } 
        catch (final NoSuchFieldError e) 
        {
        }

        try 
        {
        	PLAYLIST_ERROR[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } 
        catch (final NoSuchFieldError e) 
        {
        }
        
        // Example: PLAYER_STATE[PlayerState.Paused.ordinal()] ends up 4 and Preparing's slot 1,
        // whatever order the constants are declared in.
        PLAYER_STATE = new int[PlayerState.values().length];

        try 
        {
        	PLAYER_STATE[PlayerState.Preparing.ordinal()] = 1;
        } 
        catch (final NoSuchFieldError e) 
        {
        }

        try 
        {
        	PLAYER_STATE[PlayerState.Stopped.ordinal()] = 2;
        } 
        catch (final NoSuchFieldError e) 
        {
        }

        try 
        {
        	PLAYER_STATE[PlayerState.Playing.ordinal()] = 3;
        } 
        catch (final NoSuchFieldError e) 
        {
        }

        try 
        {
        	PLAYER_STATE[PlayerState.Paused.ordinal()] = 4;
        } 
        catch (final NoSuchFieldError e) 
        {
        }
        
        REPEAT_MODE = new int[RepeatMode.values().length];

        try 
        {
        	REPEAT_MODE[RepeatMode.OFF.ordinal()] = 1;
        } 
        catch (final NoSuchFieldError e) 
        {
        }

        try 
        {
        	REPEAT_MODE[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } 
        catch (final NoSuchFieldError e) 
        {
        }

        try 
        {
        	REPEAT_MODE[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } 
        catch (final NoSuchFieldError e) 
        {
        }
    }    
}
