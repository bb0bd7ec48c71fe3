/*
 * Exposes the styleable attribute arrays of three of the app's views through one nested class,
 * each field pointing at the matching array in R.styleable.
 */
package zenvilio.wos;

/** The attribute arrays the app's own views read, as aapt made them from res/values/attrs.xml. */
public final class AppResources
{
	public static final class Styleable
	{
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
		public static final int[] TintableImageView = R.styleable.TintableImageView;
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
