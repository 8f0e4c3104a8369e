package com.zenbetro.mp3;

/**
 * A screen's request to play that waits for the service; Audio70977 keeps a field of this type
 * that nothing in it sets, so the type has no members.
 */
final class PlaybackRequest {
}
