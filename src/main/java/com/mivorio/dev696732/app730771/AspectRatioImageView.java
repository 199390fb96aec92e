/*
 * Sizes an ImageView so its drawable keeps its aspect ratio inside the space the parent offers,
 * and can also cap that space by a fraction of an ancestor view's size. The constructor reads the
 * adjust flags, an ancestor id and two ratios from XML attributes once. onMeasure first lowers the
 * width and height bounds to the ancestor's scaled size. Then, depending on which adjust flags are
 * set, it either scales the drawable to fit both bounds or derives one side from the other. It
 * hands the resulting EXACTLY specs to ImageView.
 */
package com.mivorio.dev696732.app730771;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: bit 1 turns on width adjustment and bit 2 height adjustment,
        // so a value of 3 turns on both.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // -1 means no ancestor cap, and onMeasure then skips the ancestor search.
        this.targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
        // Both ratios default to 1, and when both are 1 the ancestor cap is skipped entirely, even
        // with a target id set.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingWidth = getPaddingLeft()+getPaddingRight();
        final int paddingHeight = getPaddingTop()+getPaddingBottom();

        // The content box offered by the parent with padding removed; these are the bounds the
        // drawable is scaled into.
        double maxWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingWidth);
        double maxHeight = (MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);

        if (this.targetViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View view;
            ViewParent p = this.getParent();
            // Loop back up the view hierarchy until we find the target view; the root's parent
            // is no View, and there the search ends
            while ((view = p instanceof View ? (View) p : null) != null) {
                if (view.getId() == this.targetViewId) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params != null) {
                        // Use the layout params size when set, otherwise the measured size
                        double targetWidth = (params.width > 0 ? params.width : view.getMeasuredWidth()) * this.widthRatio - paddingWidth;
                        double targetHeight = params.height > 0 ?
                                params.height * this.heightRatio - paddingHeight :
                                view.getMeasuredHeight() * this.heightRatio - paddingHeight;
                        // The ancestor can only lower the bounds, never raise them, and a
                        // non-positive result is ignored. Example: the parent offers 800, the
                        // ancestor is 600 wide, widthRatio is 0.5 and padding is 20, so
                        // targetWidth is 280 and maxWidth becomes 280.
                        if (targetWidth > 0 && maxWidth > targetWidth) {
                            maxWidth = targetWidth;
                        }
                        if (targetHeight > 0 && maxHeight > targetHeight) {
                            maxHeight = targetHeight;
                        }
                    }
                    // The search stops at the first ancestor with the id, even when that ancestor
                    // has no layout params.
                    break;
                }
                p = view.getParent();
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            if (this.adjustWidth && this.adjustHeight) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale is used so the image fits both bounds. Example: bounds of
                    // 300x400 and a 600x400 drawable give min(0.5, 1.0) = 0.5, so the view is
                    // 300x200 plus padding.
                    double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
                    // values.
                    int width = (int) (ratio * intrinsicWidth + 0.5d);
                    int height = (int) (ratio * intrinsicHeight + 0.5d);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    // Drawables with no intrinsic size report -1 and get ordinary ImageView
                    // measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Width keeps the parent's spec and height follows the drawable's aspect.
                    // Example: maxWidth 300 with a 200x100 drawable gives a height of 150 plus
                    // padding.
                    int height = (int) (0.5d + maxWidth * d.getIntrinsicHeight() / intrinsicWidth);
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // This mirrors the width-only case: height keeps the parent's spec and width
                    // is derived from maxHeight.
                    int width = (int) (0.5d + maxHeight * d.getIntrinsicWidth() / intrinsicHeight);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
