/*
 * Holds four lookup tables. Each is indexed by an enum constant's ordinal and gives that constant
 * a fixed case number from 1 upward, so branching depends on the listed order rather than on
 * declaration order. All tables are filled once in the static initializer. Any ordinal not listed
 * keeps the default 0.
 */
package com.zenbetro.mp3;

final class EnumSwitchMaps3 {
	/**
	 * Indexed by PlaylistMode ordinals: SEQUENTIAL maps to 1 and SHUFFLE to 2.
	 */
	static final int[] $SwitchMap$com$zenbetro$mp3$ShuffleMode = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$com$zenbetro$mp3$PlaylistError;
	static final int[] $SwitchMap$com$zenbetro$mp3$PlayerState;
	static final int[] $SwitchMap$com$zenbetro$mp3$RepeatMode;

	static {
		// Each store is guarded, so a constant missing at run time raises NoSuchFieldError, leaves
		// its slot 0 and does not abort class initialization.
		try {
			$SwitchMap$com$zenbetro$mp3$ShuffleMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$zenbetro$mp3$ShuffleMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		// Indexed by PlaylistStatus ordinals; only the three error states get numbers, so a
		// non-error status reads 0.
		$SwitchMap$com$zenbetro$mp3$PlaylistError = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$com$zenbetro$mp3$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$zenbetro$mp3$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$zenbetro$mp3$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// Case numbers follow this listing, not ordinals; for example, Paused maps to 4 wherever
		// it sits in the enum.
		$SwitchMap$com$zenbetro$mp3$PlayerState = new int[PlayerState.values().length];
		try {
			$SwitchMap$com$zenbetro$mp3$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$zenbetro$mp3$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$zenbetro$mp3$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$zenbetro$mp3$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$zenbetro$mp3$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$zenbetro$mp3$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$zenbetro$mp3$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$zenbetro$mp3$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
