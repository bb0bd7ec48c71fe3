/*
 * An enum with the single value STREAM.
 */
package zenvilio.wos;

/** How the app's player reaches a track. */
public enum PlayerType
{
	STREAM
}
