/*
 * Implemented by whatever starts a RemoteInfoTask. Both calls come in the order given above, so a
 * failure can be handled before its empty info arrives.
 */
package zenvilio.wos;

/**
 * Receives what RemoteInfoTask learned from a live stream's server, on the UI thread. A failure is
 * first reported through onPathResult with the stream's uri and RemoteInfoTask.ERROR_FETCH (-1) or
 * ERROR_NOT_STATUS_PAGE (-3); onTrackInfo always follows, with ShoutcastInfo.empty() on failure.
 */
public interface ResultCallback
{
	void onTrackInfo( ShoutcastInfo info );

	void onPathResult( String failedUri, int errorCode );
}
