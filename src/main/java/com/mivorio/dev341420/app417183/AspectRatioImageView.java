/*
 * Sizes an image view to follow its drawable's intrinsic aspect ratio, optionally capped to a
 * fraction of a chosen ancestor's size. The constructor reads the XML attributes once into final
 * fields. onMeasure then takes the incoming spec sizes minus padding as a content box, shrinks
 * that box to widthRatio/heightRatio of the ancestor whose id equals parentId, and scales the
 * drawable into it according to the flag bits. The result goes to ImageView.onMeasure as exact
 * specs, or the original specs are passed through when no rule applies.
 */
package com.mivorio.dev341420.app417183;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Bit 1 of the flags attribute: the height is derived from the content width.
     */
    private final boolean adjustHeightToWidth;
    /**
     * Bit 2 of the flags attribute: the width is derived from the content height. With both bits
     * set, the whole drawable is fitted inside the box instead.
     */
    private final boolean adjustWidthToHeight;
    /**
     * Stays -1 when the attribute is absent, which turns the ancestor cap off.
     */
    private final int parentId;
    /**
     * Both ratios default to 1.0; if both stay at 1.0, the ancestor search is skipped even when
     * parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute, so theme styles can supply these
        // values; the array must be recycled once read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                                            defStyle, 0);

        int applyFlags = a.getInt(R.styleable.AspectRatioImageView_flags, 0);

        // Example: flags 3 sets both booleans, flags 1 sets only adjustHeightToWidth, and flags 0
        // leaves plain ImageView measuring.
        adjustHeightToWidth = ((applyFlags & 1) == 1);

        adjustWidthToHeight = ((applyFlags & 2) == 2);

        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);

        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);

        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // All values are already copied into fields, so the pooled TypedArray can be returned
        // here.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int padding = 0;

        padding = getPaddingLeft()+getPaddingRight();
        int verticalPadding = getPaddingTop()+getPaddingBottom();

        // The content box excludes padding; padding is added back after scaling so the drawable
        // itself gets the ratio.
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec)-padding;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec)-verticalPadding;

        ViewParent parent = null;

        if ((parentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
        {
            // limit the desired size to a fraction of the ancestor with the configured id
            parent = this.getParent();
            // Walks up the parent chain until it finds the matching id or reaches a parent that is
            // not a View, such as the window root.
            while (parent instanceof View)
            {
                if (((View)parent).getId() == parentId)
                {
                    ViewGroup.LayoutParams params = ((View)parent).getLayoutParams();
                    if (params != null)
                    {
                        // A fixed layout width (greater than 0) is preferred; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the ancestor's measured
                        // width.
                        double parentWidth = (params.width>0)?(params.width):(((View)parent).getMeasuredWidth());
                        double parentHeight = (params.height>0)?(params.height):(((View)parent).getMeasuredHeight());

                        // Example: ancestor 1000px wide, widthRatio 0.5, padding 20 gives a cap of
                        // 480.
                        double parentPercentWidth = (parentWidth * widthRatio) - padding;
                        double parentPercentHeight = (parentHeight * heightRatio) - verticalPadding;

                        // The cap only ever lowers the box, and it is ignored when it is not
                        // positive, so an ancestor measured as 0 leaves the spec size in force.
                        if ((parentPercentWidth > 0) && (desiredWidth > parentPercentWidth))
                            desiredWidth = parentPercentWidth;
                        if ((parentPercentHeight > 0) && (desiredHeight > parentPercentHeight))
                            desiredHeight = parentPercentHeight;
                    }

                    // Stops at the first ancestor with the id, even when it has no layout params.
                    break;
                }
                parent = ((View)parent).getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null)
        {
            if (adjustHeightToWidth && adjustWidthToHeight)
            {
                // preserve aspect ratio by adjusting to the minimum dimension required to fit image
                double dIntrinsicWidth = (double)d.getIntrinsicWidth();
                double dIntrinsicHeight = (double)d.getIntrinsicHeight();

                if ((dIntrinsicWidth > 0) && (dIntrinsicHeight > 0))
                {
                    // Example: box 400x300, drawable 200x100: ratios 2.0 and 3.0, min 2.0, giving
                    // 400x200 before padding is added.
                    double widthRatio = Math.abs(desiredWidth / dIntrinsicWidth);
                    double heightRatio = Math.abs(desiredHeight / dIntrinsicHeight);
                    double ratio = Math.min(widthRatio, heightRatio);

                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    int adjustedWidth = (int)(((dIntrinsicWidth * ratio)+0.5));
                    int adjustedHeight = (int)(((dIntrinsicHeight * ratio)+0.5));

                    adjustedWidth += padding;
                    adjustedHeight += verticalPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    // Drawables without an intrinsic size report -1, so they get default ImageView
                    // measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeightToWidth)
            {
                // image scales its height to fit the width
                double dIntrinsicWidth = (double)d.getIntrinsicWidth();
                double dIntrinsicHeight = (double)d.getIntrinsicHeight();

                if (dIntrinsicWidth > 0)
                {
                    // Example: content width 300, drawable 200x100 gives 150 plus vertical
                    // padding; the width spec passes through unchanged.
                    int adjustedHeight = (int)(0.5 + desiredWidth * dIntrinsicHeight / dIntrinsicWidth) + verticalPadding;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidthToHeight)
            {
                // image scales its width to fit the height
                double dIntrinsicWidth = (double)d.getIntrinsicWidth();
                double dIntrinsicHeight = (double)d.getIntrinsicHeight();

                if (dIntrinsicHeight > 0)
                {
                    // Example: content height 200, drawable 300x100 gives 600 plus horizontal
                    // padding; the height spec passes through unchanged.
                    int adjustedWidth = (int)(0.5 + desiredHeight * dIntrinsicWidth / dIntrinsicHeight) + padding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // No flag set, so the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            // Without a drawable there is no ratio to keep.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
