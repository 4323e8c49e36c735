package com.music.sonukakkarsongs;

/**
 * A cache load that waits for the cache service. Only the type is used: Audio480079 keeps a
 * field of it, which its cache connection clears when the service goes away.
 */
final class PendingCacheLoad {
}
