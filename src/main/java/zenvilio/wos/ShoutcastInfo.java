/*
 * Filled in field by field by RemoteInfoTask's parser. description starts empty and stays so when
 * the page carries no title.
 */
package zenvilio.wos;

/**
 * What a live stream's server tells about it on its status page: whether the source is online,
 * the listener counts, the bitrate (kbps) and the current song title as the description.
 */
public class ShoutcastInfo
{
	/**
	 * All fields are zero and description is empty. Every empty() caller shares this instance, so
	 * it must not be written to.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/** Non-zero while the stream's source is connected. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String description = "";

	/** The shared instance that stands for "no server info". */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	public String getDescription()
	{
		return description;
	}
}
