/*
 * Both methods have empty bodies here.
 */
package zenvilio.wos;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens show a banner from. No ad network is reached: the
 * banner space stays empty.
 */
public class AdManager
{
	public static void show( Activity activity, LinearLayout adLayout )
	{
	}

	public static void refresh()
	{
	}
}
