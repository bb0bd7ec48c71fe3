/*
 * Inflates the example layout into a plain activity and checks the measured sizes of the
 * aspect-ratio views and the colour filters of the tintable views. Setup applies the app theme
 * before inflating, so themed attributes resolve. After setting the content it idles the main
 * looper, so layout has run and widths and heights are readable. dp converts layout sizes to
 * pixels for the expected values.
 */
package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's own views, inflated from res/layout/views_example.xml into an activity's window. */
@RunWith( RobolectricTestRunner.class )
public class ViewsTest
{
	private Activity activity;
	private View root;

	@Before
	public void inflate()
	{
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		activity.setTheme( R.style.AppTheme );
		root = LayoutInflater.from( activity ).inflate( R.layout.views_example, null );
		activity.setContentView( root );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void aspectRatioImageViewKeepsTheDrawablesRatio()
	{
		final Drawable d = activity.getResources().getDrawable( R.drawable.example_banner, activity.getTheme() );
		final int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		final View column = root.findViewById( R.id.views_example_column );
		final View fitWidth = root.findViewById( R.id.views_example_fit_width );
		assertEquals( column.getWidth(), fitWidth.getWidth() );
		// Height follows width at the drawable's ratio: for a 200 by 100 drawable, a 360 px width
		// gives 360 * 100 / 200 = 180 px.
		assertEquals( Math.round( fitWidth.getWidth() * dh / (double)dw ), fitWidth.getHeight() );
		final View fitHeight = root.findViewById( R.id.views_example_fit_height );
		assertEquals( dp( 50 ), fitHeight.getHeight() );
		// Here the 50dp height is fixed and the width follows it: 100 px high with a 200 by 100
		// drawable gives 200 px wide.
		assertEquals( Math.round( dp( 50 ) * dw / (double)dh ), fitHeight.getWidth() );
		final View fitBoth = root.findViewById( R.id.views_example_fit_both );
		assertEquals( dp( 120 ), fitBoth.getWidth() );
		assertEquals( Math.round( dp( 120 ) * dh / (double)dw ), fitBoth.getHeight() );
		// In a vertical scroller the height is unspecified: the width alone sets the size.
		fitBoth.measure( View.MeasureSpec.makeMeasureSpec( dp( 120 ), View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) );
		assertEquals( dp( 120 ), fitBoth.getMeasuredWidth() );
		assertEquals( Math.round( dp( 120 ) * dh / (double)dw ), fitBoth.getMeasuredHeight() );
		// Half of the 300dp frame, though the view asks for all of it.
		final View inFrame = root.findViewById( R.id.views_example_in_frame );
		// Integer division: at density 1 the frame is 300 px, so the view must be 150 px wide.
		assertEquals( dp( 300 ) / 2, inFrame.getWidth() );
		assertEquals( Math.round( inFrame.getWidth() * dh / (double)dw ), inFrame.getHeight() );
	}

	@Test
	public void tintableImageViewTintsWithTheColourForItsState()
	{
		final TintableImageView tintList = root.findViewById( R.id.views_example_tint_list );
		// Filters compare equal only when both colour and mode match; unpressed shows the list's
		// default colour.
		assertEquals( new PorterDuffColorFilter( 0xFF1E88E5, PorterDuff.Mode.SRC_IN ), tintList.getColorFilter() );
		tintList.setPressed( true );
		// Pressing must switch the tint straight away, and releasing it must restore the default
		// colour.
		assertEquals( new PorterDuffColorFilter( 0xFFE53935, PorterDuff.Mode.SRC_IN ), tintList.getColorFilter() );
		tintList.setPressed( false );
		assertEquals( new PorterDuffColorFilter( 0xFF1E88E5, PorterDuff.Mode.SRC_IN ), tintList.getColorFilter() );
		final TintableImageView tintColor = root.findViewById( R.id.views_example_tint_color );
		assertEquals( new PorterDuffColorFilter( 0xFF43A047, PorterDuff.Mode.SRC_IN ), tintColor.getColorFilter() );
	}

	/** SlidingPanel keeps its duration private and never uses it: what runs of its own code is its inflation from the layout. */
	@Test
	public void slidingPanelInflatesFromTheLayout()
	{
		assertTrue( root.findViewById( R.id.views_example_panel ) instanceof SlidingPanel );
	}

	private int dp( final int value )
	{
		// Rounds to the nearest pixel: at density 2.0, dp(50) is 100 and dp(120) is 240.
		return Math.round( value * activity.getResources().getDisplayMetrics().density );
	}
}
