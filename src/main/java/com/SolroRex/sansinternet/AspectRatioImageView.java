/*
 * Sizes an image view from its drawable's intrinsic aspect ratio, after optionally capping the
 * available space at a fraction of a chosen ancestor's size. The constructor reads the adjust
 * flags, ratios and reference id from layout attributes once. onMeasure removes padding and walks
 * up the parent chain to shrink the limits, then turns one or both dimensions into EXACTLY specs
 * derived from the drawable. With no drawable, no flag set, or a non-positive intrinsic size,
 * measuring falls back to the stock ImageView behaviour.
 */
package com.SolroRex.sansinternet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Fractions of the reference ancestor's width and height that this view may take, padding
     * included; both default to 1, and when both are 1 the ancestor lookup is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int referenceViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjustToDrawable is read as a bit mask: bit 1 sets matchWidth and bit 2 sets
        // matchHeight, so 3 sets both and 0 sets neither.
        matchWidth = (styledAttributes.getInt(R.styleable.AspectRatioImageView_adjustToDrawable, 0) & 1) == 1;
        matchHeight = (styledAttributes.getInt(R.styleable.AspectRatioImageView_adjustToDrawable, 0) & 2) == 2;
        // View.NO_ID means there is no reference ancestor, and the size cap in onMeasure is then skipped.
        referenceViewId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, View.NO_ID);
        widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // The TypedArray goes back to the framework once all values are read, so no attribute may
        // be read after this.
        styledAttributes.recycle();
    }

    /**
     * Works on content size (spec size minus padding) throughout and adds the padding back only
     * when building the final specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Held as double so the ratio maths below keeps fractions until the final rounding; e.g.
        // spec size 400 with 16 + 16 padding gives 368.
        double widthSize = measureWidth - paddingWidth;
        double heightSize = measureHeight - paddingHeight;

        // Limit the available size to a fraction of the reference ancestor's size
        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // The search ends with no cap when a parent that is not a View is reached before any
            // ancestor has the reference id.
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null) {
                if (parent.getId() == referenceViewId) {
                    ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                    if (parentLayoutParams != null) {
                        // A positive layout size is a fixed pixel size and is preferred;
                        // MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 fall back to the last
                        // measured size, which is 0 if the ancestor has not been measured yet.
                        int parentWidth = (parentLayoutParams.width > 0) ? parentLayoutParams.width
                                : parent.getMeasuredWidth();
                        int parentHeight = (parentLayoutParams.height > 0) ? parentLayoutParams.height
                                : parent.getMeasuredHeight();
                        // Example: ancestor width 1000, widthRatio 0.5 and padding 32 give
                        // maxWidth 468. A non-positive cap is ignored by the checks below, and a
                        // cap can only shrink the size.
                        double maxWidth = parentWidth * widthRatio - paddingWidth;
                        double maxHeight = parentHeight * heightRatio - paddingHeight;

                        if (maxWidth > 0 && widthSize > maxWidth) {
                            widthSize = maxWidth;
                        }
                        if (maxHeight > 0 && heightSize > maxHeight) {
                            heightSize = maxHeight;
                        }
                    }
                    // The first matching ancestor ends the walk even when its layout params are
                    // null.
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            // Fit inside both: the smaller scale keeps the drawable's ratio within the content
            // box. Example: content 368x500 and drawable 100x200 give scaleX 3.68 and scaleY 2.5,
            // so content becomes 250x500 plus padding.
            if (matchWidth && matchHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Math.abs keeps the scale non-negative when padding is larger than the spec
                    // size and the content size went negative.
                    double scaleX = Math.abs(widthSize / intrinsicWidth);
                    double scaleY = Math.abs(heightSize / intrinsicHeight);
                    double scale = Math.min(scaleX, scaleY);
                    // Adding 0.5 before the int cast rounds these non-negative values to the
                    // nearest pixel.
                    widthSize = (int) ((intrinsicWidth * scale) + 0.5) + paddingWidth;
                    heightSize = (int) ((intrinsicHeight * scale) + 0.5) + paddingHeight;
                    super.onMeasure(MeasureSpec
                            .makeMeasureSpec((int) widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) heightSize, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (matchWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Only the height is forced; e.g. content width 368 with a 100x200 drawable
                    // gives 736 plus vertical padding, while the incoming width spec is passed on
                    // as it came.
                    heightSize = (int) (0.5 + widthSize * intrinsicHeight / intrinsicWidth) + paddingHeight;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) heightSize, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (matchHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Mirror of the width case: content height 300 with a 200x100 drawable gives
                    // 600 plus horizontal padding.
                    widthSize = (int) (0.5 + heightSize * intrinsicWidth / intrinsicHeight) + paddingWidth;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) widthSize, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }

        // Reached with no drawable or when a needed intrinsic size is not positive, as with a
        // ColorDrawable, which reports -1.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
