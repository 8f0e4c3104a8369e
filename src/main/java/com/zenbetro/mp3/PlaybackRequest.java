package com.zenbetro.mp3;

/**
 * A screen's request to play that waits for the service; Audio68873, Audio70977 and Audio71481
 * keep a field of this type that nothing sets to an instance, so the type has no members.
 */
final class PlaybackRequest {
}
