/*
 * A single method, onMetadataLoaded, delivers the outcome of a metadata lookup.
 */
package zenvilio.wos;

/**
 * Receives the tags read by AssetInfoTask or ShoutcastInfoTask, on the UI thread. The info is null
 * when the file could not be read.
 */
public interface InfoCallback
{
	void onMetadataLoaded( TrackInfo trackInfo );
}
