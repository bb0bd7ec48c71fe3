/*
 * A LinearLayout that reads a duration from its styled attributes (default 300) and loads the fade
 * animation when it is built. SavedState carries one visibility integer through a Parcel.
 * animationListener sets the panel to GONE when an animation ends.
 */
package zenvilio.wos;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    /**
     * Holds the superclass state plus one int; the read order in the constructor must match the
     * write order in writeToParcel.
     */
    static class SavedState extends BaseSavedState
    {
        private SavedState(final Parcel in)
        {
            super(in);
            // Read after super(in) because writeToParcel writes the superclass state first.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState objects and arrays from a
         * Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(final Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size)
            {
                return new SavedState[size];
            }
        };

        int visibility;
    }

    private int duration = 300;
    private boolean visible = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.Styleable.SlidingPanel, 0, 0);
        // Index 0 of the styleable array; when the attribute is absent the field keeps its 300
        // default.
        duration = typedArray.getInt(0, 300);
        // The typed array is recycled only after every value is read from it.
        typedArray.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(final Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(final Animation animation)
        {
            // GONE rather than INVISIBLE, so the panel stops taking layout space once the
            // animation finishes.
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(final Animation animation)
        {
        }
    };
}
