/*
 * A plain holder that ShoutcastInfoTask returns and its InfoCallback receives.
 */
package zenvilio.wos;

/**
 * The tags of an audio file shown in the track info dialog. A tag the file lacks is null.
 */
public class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String year;
}
