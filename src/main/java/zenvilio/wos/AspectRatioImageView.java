package zenvilio.wos;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Class for scaling an image view while maintaining the drawable aspect ratio
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Should width be fit?
	 */
	private final boolean fitWidth;
	
	/**
	 * Should height be fit?
	 */
	private final boolean fitHeight;
	
	/**
	 * Parent view which size we should fit.
	 */
	private final int parentViewId;
	
	/**
	 * The amount by the parents width to fit.
	 */
	private final double widthRatio;
	
	/**
	 * The amount by the parents height to fit.
	 */
	private final double heightRatio;

	/**
	 * Creates the view, reading the fitting options from its attributes.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Creates the view, reading the fitting options from its attributes.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @param defStyleAttr
	 *            An attribute in the current theme that contains a reference to
	 *            a style resource that supplies default values for the view.
	 *            Can be 0 to not look for defaults.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		// The index arguments below must match the attribute order in
		// AppResources.Styleable.AspectRatioImageView. Every value has to be read before the array is
		// recycled.
		final TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.AspectRatioImageView, defStyleAttr, 0);
		// Index 0 is a bit set: bit 1 asks for width fitting and bit 2 for height fitting, so a
		// value of 3 enables both.
		fitWidth  = ((a.getInt(0, 0) & 1) == 1);
		fitHeight = ((a.getInt(0, 0) & 2) == 2);
		parentViewId = a.getResourceId(2, View.NO_ID);
		// Both ratios default to 1. A pair of 1s switches the parent limit off even when a parent
		// id is set.
		widthRatio   = a.getFloat(3, 1);
		heightRatio  = a.getFloat(1, 1);
		
		a.recycle();
	}

	/**
	 * Automatically resize the view maintaining the drawable aspect ratio if
	 * either fitWidth or fitHeight is set to true.
	 * 
	 * @param widthSpec
	 *            The horizontal space requirements imposed by the parent.
	 * @param heightSpec
	 *            The vertical space requirements imposed by the parent.
	 */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		final int modeWidth  = MeasureSpec.getMode(widthSpec);
		final int modeHeight = MeasureSpec.getMode(heightSpec);
		final int paddingX   = getPaddingLeft() + getPaddingRight();
		final int paddingY   = getPaddingTop() + getPaddingBottom();
		// Available space excludes padding. It goes negative when the spec size is smaller than
		// the padding.
		double width  = MeasureSpec.getSize(widthSpec) - paddingX;
		double height = MeasureSpec.getSize(heightSpec) - paddingY;
		
		// Are we constraining by the parent's dimensions?
		if (parentViewId != View.NO_ID && 
				(widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walk up the parent chain to find the specified parent element.
			ViewParent targetParent = getParent();
			boolean found = false;
			// The walk stops at the first ancestor that is not a View. An id that is not among the
			// ancestors leaves found false, and no limit applies.
			while (!found && targetParent instanceof View) {
				View targetView = (View)targetParent;
				if (targetView.getId() == parentViewId)
					found = true;
				else
					targetParent = targetView.getParent();
			}
			// Did we find the specified parent view?
			if (found) {
				// An explicit pixel size in the layout params takes priority. match_parent and
				// wrap_content are negative, so the measured size is used for them. Example: width
				// 400, ratio 0.5 and padding 20 give a limit of 180.
				ViewGroup.LayoutParams params = ((View)targetParent).getLayoutParams();
				// Is it defined?
				if (params != null) {
					// Get its width, limiting by the view's padding
					double parentWidth = ((params.width > 0) ? 
							params.width : ((View)targetParent).getMeasuredWidth()) * 
							widthRatio - paddingX;
					// Get its height, similarly
					double parentHeight;
					if (params.height > 0)
						parentHeight = params.height * heightRatio - paddingY;
					else {
						parentHeight = 
								((View)targetParent).getMeasuredHeight() * 
								heightRatio - paddingY;
					}
					// Limit the view's measured width and height if necessary
					if (parentWidth > 0 && width > parentWidth)
						width = parentWidth;
					// A limit of zero or less is ignored rather than shrinking the view. This
					// happens, for example, when the parent's measured size is still 0.
					if (parentHeight > 0 && height > parentHeight)
						height = parentHeight;
				}
			}
		}
		
		// Without a drawable or a fit flag, the parent's specs pass through unchanged.
		final Drawable d = getDrawable();

		if (d != null) {
			if(fitWidth && fitHeight) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();
				// Can we adjust the view's size and still maintain the
				// drawable's aspect ratio?
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Example: 300x300 of space and a 200x100 drawable give scales of 1.5 and 3.
					// The smaller one, 1.5, yields 300x150 before padding is added back. An
					// unspecified side sets no limit; with both unspecified the drawable keeps
					// its own size.
					final double widthScale = modeWidth == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : width / intrinsicWidth;
					final double heightScale = modeHeight == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : height / intrinsicHeight;
					// abs keeps the scale non-negative when padding exceeded the spec size.
					double scale = Math.min(Math.abs(widthScale), Math.abs(heightScale));
					if (Double.isInfinite(scale))
						scale = 1;
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					width = (int)((intrinsicWidth * scale) + 0.5) + paddingX;
					height = (int)((intrinsicHeight * scale) + 0.5) + paddingY;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)width, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthSpec, heightSpec);
			}
			else if(fitWidth) {
				// Can we calculate the height from the width?
				final double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The derived height is held in width and sent as the height spec, while the
					// width spec passes through. Example: width 300 and a 200x100 drawable give
					// 150 plus vertical padding.
					width = (int)((d.getIntrinsicHeight() * width / intrinsicWidth) + 0.5) + paddingY;
					super.onMeasure(
							widthSpec, 
							MeasureSpec.makeMeasureSpec((int)width, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthSpec, heightSpec);
			}
			else if(fitHeight) {
				// Can we calculate the width from the height?
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// The derived width is held in height and sent as the width spec, while the
					// height spec passes through. Example: height 150 and a 200x100 drawable give
					// 300 plus horizontal padding.
					height = (int)((height * d.getIntrinsicWidth() / intrinsicHeight) + 0.5) + paddingX;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.EXACTLY), 
							heightSpec);
				}
				else
					super.onMeasure(widthSpec, heightSpec);
			}
			else
				super.onMeasure(widthSpec, heightSpec);
		}
		else
			super.onMeasure(widthSpec, heightSpec);
	}
}
