/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio within the space its parent
 * offers. The constructor reads the driving mode, an optional ancestor id and two ratios from XML
 * attributes once, into final fields. onMeasure takes the spec sizes minus padding as the
 * available space and may cap that by a fraction of a named ancestor's size. It then fits the
 * drawable in both directions, derives height from width, or derives width from height; with no
 * drawable or no mode set, ImageView measures as usual.
 */
package com.Tortera.rhoma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    
    /**
     * Set from bit 1 of aspectDriven; when only this is set, the incoming width spec is kept and
     * the height is computed from it.
     */
    private final boolean widthDriven;
    private final boolean heightDriven;
    
    /**
     * Id of the ancestor whose size caps the available space; -1, the default, turns the cap off.
     */
    private final int ratioViewId;
    
    /**
     * Fraction of that ancestor's width and height used as the cap; both default to 1, and when
     * both stay 1 the ancestor is not looked up at all.
     */
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // aspectDriven is a bit set: bit 1 makes the view width-driven and bit 2 makes it
        // height-driven. A value of 3 sets both.
        widthDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectDriven, 0) & 1) == 1;
        heightDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectDriven, 0) & 2) == 2;
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);
        
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        
        // Only the size of each incoming spec is read, not its mode, so these are the spec sizes
        // less padding and can be negative when padding exceeds them.
        double widthAvailable = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double heightAvailable = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        
        if (ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            
            // Limit the available space by a ratio of the size of the ancestor with the given id.
            // The walk ends at the root, whose parent is no View.
            for (
                    View v = getParent() instanceof View ? (View) getParent() : null;
                    v != null;
                    v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                
                if (v.getId() == ratioViewId) {
                    
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // A fixed layout size (greater than 0) wins; match_parent or wrap_content
                        // fall back to the ancestor's measured size. Example: measured width 1000,
                        // widthRatio 0.5 and horizontal padding 20 give w = 480, which replaces
                        // widthAvailable only if widthAvailable is larger.
                        double w = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio - horizontalPadding;
                        double h = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * heightRatio - verticalPadding;
                        if (w > 0 && widthAvailable > w) {
                            widthAvailable = w;
                        }
                        if (h > 0 && heightAvailable > h) {
                            heightAvailable = h;
                        }
                    }
                    
                    // Only the nearest ancestor with the id is used.
                    break;
                }
            }
        }
        
        Drawable d = getDrawable();
        
        if (d != null) {
            
            if (widthDriven && heightDriven) {
                
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                
                // Defer the problem down the line!
                if (w <= 0 || h <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                
                // Scale that fits each direction; the smaller one keeps the drawable inside both
                // limits. Math.abs keeps a scale positive when padding has made the available size
                // negative.
                double ws = Math.abs(widthAvailable / w);
                double hs = Math.abs(heightAvailable / h);
                double s = Math.min(ws, hs);
                
                // Example: available 300 by 200 and a 100 by 50 drawable give ws 3 and hs 4, so s
                // is 3 and the view is exactly 300 by 150 plus padding; adding 0.5 before the cast
                // rounds to the nearest pixel.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (w * s + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (h * s + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                
                return;
            }
            
            if (widthDriven) {
                
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    // Example: available width 300 and a 100 by 50 drawable give ws 3 and height
                    // 150, forced with EXACTLY while the width spec passes through unchanged.
                    double ws = widthAvailable / w;
                    double h = d.getIntrinsicHeight() * ws;
                    
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (h + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    // Defer the problem down the line!
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                
                return;
            }
            
            if (heightDriven) {
                
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // Mirror of the width-driven case: the height spec passes through and the
                    // width is forced to the scaled intrinsic width.
                    double hs = heightAvailable / h;
                    double w = d.getIntrinsicWidth() * hs;
                    
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    // Defer the problem down the line!
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                
                return;
            }
        }
        
        // Reached with no drawable, or when neither bit of aspectDriven was set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
