/*
 * Measures an ImageView so that its drawable keeps its proportions inside the space the parent
 * offers. The constructor reads fixed settings from layout attributes once. onMeasure starts from
 * the spec sizes less padding and may shrink that box to a scaled size of a chosen ancestor. It
 * then derives the free side, or both sides, from the drawable's intrinsic size and hands exact
 * specs to super.onMeasure.
 */
package com.teldeto.momolandbaam;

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
     * Taken from the adjust bit set: with both flags the drawable is fitted inside the box, and
     * with one flag only the other side is derived.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int referenceViewId;
    /**
     * Scales the reference ancestor's size; both ratios default to 1.0, and while both stay 1.0
     * the ancestor is never consulted.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
        int defStyle) {
        super(context, attrs, defStyle);
		
        TypedArray a = context.obtainStyledAttributes(
			attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
			
		// The adjust attribute is a bit set: bit 1 adjusts width, bit 2 adjusts height, and a value of 3
		// adjusts both.
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        // NO_ID means no reference ancestor, which skips the ancestor lookup entirely.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = (double)a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = (double)a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
		double adjustedWidth;
		double adjustedHeight;
		// The drawable is scaled to fit this box, the spec size minus padding, rather than the
		// spec itself.
		double maxWidth = (double)(MeasureSpec.getSize(widthMeasureSpec) - hPadding);
        double maxHeight = (double)(MeasureSpec.getSize(heightMeasureSpec) - vPadding);

		// set both adjusted width and height to container width and height
        adjustedWidth = maxWidth;
        adjustedHeight = maxHeight;
        
		if((referenceViewId != View.NO_ID) && 
		   ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			// set adjusted width and height to the width and height of the ancestor view
			// with id referenceViewId, scaled by widthRatio and heightRatio
			View v = null;
			ViewParent vp = getParent(); 
			// Walks up the parent chain until the view with referenceViewId is found; a parent
			// that is not a View, such as the root of the hierarchy, ends the search and leaves
			// the box unchanged.
			while(vp != null)
			{
				if(!(vp instanceof View))
					break;
				
				v = (View)vp;
					
				if(v.getId() == referenceViewId)
				{
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					
					if(lp != null)
					{
						double refX;
						double refY;

						// A positive layout width is a fixed size, while MATCH_PARENT and
						// WRAP_CONTENT are negative constants and fall back to the measured width.
						// Example: lp.width 400, widthRatio 0.5 and hPadding 20 give adjustedWidth
						// 180.
						if(lp.width > 0)
							refX = (double)lp.width;
						else
							refX = (double)v.getMeasuredWidth();
						
						adjustedWidth = (refX * this.widthRatio) - hPadding;
						
						if(lp.height > 0)
							refY = (double)lp.height;
						else
							refY = (double)v.getMeasuredHeight();
											
						adjustedHeight = (refY * this.heightRatio) - vPadding;
					}
					
					break;
				}
				else					
					vp = v.getParent();
			}
			
			// The ancestor can only shrink the box: a non-positive result, or one larger than the
			// current maximum, is ignored. Example: maxWidth 300 and adjustedWidth 180 give 180.
			if((adjustedWidth > 0.0) && (maxWidth > adjustedWidth))
				maxWidth = adjustedWidth;
				
			if((adjustedHeight > 0.0) && (maxHeight > adjustedHeight))
				maxHeight = adjustedHeight;
		}		

        Drawable d = getDrawable();
        
        if(d != null)
		{
            if(adjustWidth && adjustHeight) 
			{
                // fit within given target width and height without affecting proportions
				
				double intrinsicWidth = (double)d.getIntrinsicWidth();
                double intrinsicHeight = (double)d.getIntrinsicHeight();
                
				// Drawables without an intrinsic size report -1, so they get the ordinary
				// ImageView measure.
				if((intrinsicWidth > 0.0) && (intrinsicHeight > 0.0)) 
				{
                    double r1 = Math.abs(maxWidth / intrinsicWidth);
                    double r2 = Math.abs(maxHeight / intrinsicHeight);
                    // The smaller factor is the one that fits both sides. Example: box 300x200 and
                    // drawable 100x50 give r1 3, r2 4 and r3 3, so the result is 300x150; adding
                    // 0.5 before the int cast rounds to nearest.
                    double r3 = Math.min(r1, r2);
                    int w = (int)((intrinsicWidth * r3) + 0.5);
                    int h = (int)((intrinsicHeight * r3) + 0.5);
                    super.onMeasure(
						MeasureSpec.makeMeasureSpec(w + hPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h + vPadding, MeasureSpec.EXACTLY));
                }
				else
				{
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
			else if(adjustWidth)
			{
                double intrinsicWidth = (double)d.getIntrinsicWidth();
                
				if(intrinsicWidth > 0.0) 
				{
                    // The height comes from the box width times the drawable's height-to-width
                    // ratio, and the width spec passes through. Example: box width 300 and
                    // drawable 100x50 give multiplier 0.5 and height 150 plus vPadding.
                    double multiplier = (double)d.getIntrinsicHeight() / intrinsicWidth;
                    double targetHeight = (maxWidth * multiplier);
                    int h = (int)(targetHeight + 0.5);
                    super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(h + vPadding, 
						MeasureSpec.EXACTLY));
                }
				else
				{
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
			else if(adjustHeight)
			{
                double intrinsicHeight = (double)d.getIntrinsicHeight();
                
				if(intrinsicHeight > 0.0) 
				{
                    // Mirrors the width case: the width is the box height times width-to-height,
                    // and the height spec passes through unchanged.
                    double multiplier = (double)d.getIntrinsicWidth() / intrinsicHeight;
                    double targetWidth = (maxHeight * multiplier);
                    int w = (int)(targetWidth + 0.5);
                    super.onMeasure(
						MeasureSpec.makeMeasureSpec(w + hPadding, MeasureSpec.EXACTLY),
						heightMeasureSpec);
                }
				else
				{
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
			else
			{
                // proportions not to be altered
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
		else
		{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }	
    }
}
