/*
 * Maps the stored player_type string to a PlayerType by constant name, falling back to STREAM when
 * nothing is stored. A string that names no constant makes valueOf throw IllegalArgumentException.
 */
package zenvilio.wos;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio player settings. */
public class PodcastPreferences
{
	public static PlayerType getPlayerType( Context context )
	{
		return PlayerType.valueOf( PreferenceManager.getDefaultSharedPreferences( context )
				.getString( "player_type", PlayerType.STREAM.name() ) );
	}
}
