/*
 * Reads theme attributes, either as a resource id or as a colour from a context's theme. themeFor
 * wraps a context so that colorOf and tintOf read another theme.
 */
package zenvilio.wos;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours from the app's themes. */
public class ThemeUtils
{
	/** The resource a theme attribute points at, or 0 when the theme does not set it. */
	public static int resolveThemeRef( Context context, int attr )
	{
		TypedValue value = new TypedValue();
		// resolveRefs is true, so references are followed. resourceId is 0 when the attribute ends
		// in a literal value rather than a resource.
		return context.getTheme().resolveAttribute( attr, value, true ) ? value.resourceId : 0;
	}

	public static Context themeFor( Context context, int themeId )
	{
		return new ContextThemeWrapper( context, themeId );
	}

	/** The theme's primary text colour. */
	public static int colorOf( Context themed )
	{
		// Falls back to 0 when the theme lacks the attribute.
		return resolveColor( themed, android.R.attr.textColorPrimary, 0 );
	}

	/** The theme's secondary text colour, or the default when it has none. */
	public static int tintOf( Context themed, int defaultTint )
	{
		return resolveColor( themed, android.R.attr.textColorSecondary, defaultTint );
	}

	public static int resolveColor( Context context, int attr )
	{
		return resolveColor( context, attr, 0 );
	}

	private static int resolveColor( Context context, int attr, int defaultColor )
	{
		// The attribute is read from the context's theme, and a colour state list gives its
		// default colour. recycle returns the array to a shared pool, so it comes only after
		// getColor.
		TypedArray values = context.obtainStyledAttributes( new int[] { attr } );
		int color = values.getColor( 0, defaultColor );
		values.recycle();
		return color;
	}
}
