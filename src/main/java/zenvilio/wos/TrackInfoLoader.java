package zenvilio.wos;

/**
 * Loader of track info over the cache service connection. The screen only keeps a reference to
 * one and drops it when that connection is lost.
 */
class TrackInfoLoader
{
}
