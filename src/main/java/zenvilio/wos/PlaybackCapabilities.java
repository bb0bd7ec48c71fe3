/*
 * Holds only the Capability enum that PlayerHelper checks before pausing or seeking.
 */
package zenvilio.wos;

/** What the player can do with the track it holds. */
public class PlaybackCapabilities
{
	public enum Capability { PAUSE, SEEK_TO }
}
