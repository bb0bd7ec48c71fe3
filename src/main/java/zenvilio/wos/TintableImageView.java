/*
 * An ImageView that reads a tint colour list from attribute index 0 during construction and
 * applies it as a colour filter. The filter is reapplied whenever the drawable state changes, but
 * only if the list varies by state. Without a tint the view draws its image unfiltered.
 */
package zenvilio.wos;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    /**
     * SRC_IN keeps the drawable's alpha but replaces its colours with the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        loadTint(context, attrs, defStyle);
    }

    public TintableImageView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        loadTint(context, attrs, 0);
    }

    private void applyTint()
    {
        if (null != tintList)
        {
            // Picks the colour for the current drawable state. Color.TRANSPARENT is the default
            // used when no state in the list matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
        }
    }

    private void loadTint(final Context context, final AttributeSet attrs, final int defStyle)
    {
        if (null != context)
        {
            try
            {
                final TintTypedArray ta = TintTypedArray.obtainStyledAttributes(
                    context,
                    attrs,
                    AppResources.Styleable.TintableImageView,
                    defStyle,
                    0);

                final int tint = ta.getResourceId(
                    0,
                    0);

                // A resource reference is resolved through AppCompatResources. Otherwise the
                // attribute is read as a colour directly, and if it is unset tintList stays null
                // and no filter is applied.
                if (0 != tint)
                {
                    tintList = AppCompatResources.getColorStateList(context, tint);
                }
                else
                {
                    tintList = ta.getColorStateList(0);
                }

                ta.recycle();
                // The tint is applied once here, matching the view's initial drawable state.
                applyTint();
            }
            catch (final Resources.NotFoundException ex)
            {
            }
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // A list that is not stateful gives the same colour in every state, so only stateful lists
        // need reapplying.
        if ((null != tintList) && tintList.isStateful())
        {
            applyTint();
        }
    }
}
