package com.gallevel.hinawi.androapp2020;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Extension of the ImageView class that preserves the image aspect ratio.
 * <p>
 * When the width is driven, the height is derived from the available width and the image aspect ratio.
 * When the height is driven, the width is derived from the available height and the image aspect ratio.
 * When both are driven, the image is scaled to fit the available width and height.
 * Otherwise it behaves like the regular ImageView.
 * </p>
 * <p>
 * Optionally an ancestor view id can be given, whose dimensions multiplied by the width and height
 * ratios act as a ceiling for the available width and height.
 * </p>
 */
public class AspectRatioImageView extends ImageView {
	
	
	/**
	 * Whether the width is to be driven.
	 */
	private final boolean widthDriven;
	/**
	 * Whether the height is to be driven.
	 */
	private final boolean heightDriven;
	
	/**
	 * Id of the ancestor view whose dimensions cap this view's dimensions, or -1.
	 */
	private final int referenceViewId;

	/**
	 * Fraction of the reference view width used as the maximum width for this view.
	 */
	private final double widthRatio;
	/**
	 * Fraction of the reference view height used as the maximum height for this view.
	 */
	private final double heightRatio;

	
	/**
	 * Constructs an AspectRatioImageView with the given context and attributes. Calls {@link AspectRatioImageView#AspectRatioImageView(Context, AttributeSet, int)}.
	 * @param context activity context.
	 * @param attrs reference to the XML attributes as specified in the layout.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
	    // Passing 0 as the default style means only the layout attributes and the theme supply
	    // values.
	    this(context, attrs, 0);
	}
	
	
	
	/**
	 * Constructs an AspectRatioImageView with the given context, attributes and active style.
	 * @param context activity context.
	 * @param attrs reference to the XML attributes as specified in the layout.
	 * @param defStyle the active style.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    
	    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	
	    // The driven dimensions attribute holds flags: 1 = width driven, 2 = height driven.
	    widthDriven = (typedArray.getInt(R.styleable.AspectRatioImageView_drivenDimensions, 0) & 1) == 1;
	    heightDriven = (typedArray.getInt(R.styleable.AspectRatioImageView_drivenDimensions, 0) & 2) == 2;

	    // -1 means no reference view, and the ceiling step in onMeasure is then skipped.
	    referenceViewId = typedArray.getResourceId(
				R.styleable.AspectRatioImageView_referenceViewId,
				-1
	    );

	    // A ratio of 1 is the default; if both ratios stay at 1, the reference view is never
	    // looked up, even when an id is set.
	    widthRatio = typedArray.getFloat(
	    		R.styleable.AspectRatioImageView_widthRatio,
	    		1
	    );
	    heightRatio = typedArray.getFloat(
	    		R.styleable.AspectRatioImageView_heightRatio,
	    		1
	    );

	    // The typed array must be recycled only after every value has been read; reading it
	    // afterwards is not allowed.
	    typedArray.recycle();
	}


	
	
	/**
	 * Replacement of onMeasure(int widthMeasureSpec, int heightMeasureSpec) with driven dimensions behavior.
	 * We use the specified spec size as a cap to be used for the driven dimension.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Padding is taken off the spec sizes before scaling and added back to the final sizes, so
		// the image itself keeps the aspect ratio.
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Available width and height from the measure specs, without padding.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		// With an UNSPECIFIED spec the size may be 0, so the available size can be zero or
		// negative here.
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// If a reference view id is specified, use this view's own dimensions as a ceiling for this view's dimensions; apply ratios if specified.
		if (referenceViewId != (-1) && ((widthRatio != 1) || (heightRatio != 1))) {
			// Retrieve reference view among the ancestors.
			ViewParent rootView = getParent();
			// Walks up through view ancestors only; the loop stops at the first non-View parent,
			// such as the view root, so an id that is not found leaves both sizes as they are.
			while (rootView instanceof View) {
				View referenceView =  (View) rootView;
				if (referenceView.getId() == referenceViewId) {
					ViewGroup.LayoutParams referenceViewLayoutParams = referenceView.getLayoutParams();
					if (referenceViewLayoutParams != null) {
						// Width (may not be specified if height is).
						double referenceViewMaxWidth = ((referenceViewLayoutParams.width > 0) ? referenceViewLayoutParams.width : referenceView.getMeasuredWidth()) * widthRatio;
						referenceViewMaxWidth -= horizontalPadding;
						// Height (may not be specified if width is).
						double referenceViewMaxHeight = ((referenceViewLayoutParams.height > 0) ? referenceViewLayoutParams.height : referenceView.getMeasuredHeight()) * heightRatio;
						referenceViewMaxHeight -= verticalPadding;

						// Ceil dimensions at (width-ratio * reference view width) and (height-ratio * reference view height); a non-positive value means to not ceil at that dimension.
						if ((referenceViewMaxWidth > 0) && (availableWidth > referenceViewMaxWidth)) {
							availableWidth = referenceViewMaxWidth;
						}
						if ((referenceViewMaxHeight > 0) && (availableHeight > referenceViewMaxHeight)) {
							availableHeight = referenceViewMaxHeight;
						}
					}
					// Only the nearest ancestor with the matching id is used.
					break;
				}
				rootView = referenceView.getParent();
			}
		}


		// Resize image while respecting aspect ratio.
	    Drawable d = getDrawable();
	    if (d != null) {
	    	if (widthDriven && heightDriven) { // both width and height are driven.
		        double imageWidth = d.getIntrinsicWidth();
		        double imageHeight = d.getIntrinsicHeight();

		        // Drawables with no intrinsic size, such as colours, report -1, so these fall back
		        // to plain ImageView measuring.
		        if (imageWidth > 0 && imageHeight > 0) {
		        	// The smallest of either calculated ratio is the one to apply to image dimensions in order for both width and height to fit available space.
		        	// Also works for upscaling.
		            double scaleFactor = Math.min(Math.abs(availableWidth / imageWidth), Math.abs(availableHeight / imageHeight));
		
		            // Both specs are EXACTLY, so the parent's own constraints are replaced by the
		            // computed size plus padding.
		            super.onMeasure(
		                MeasureSpec.makeMeasureSpec((int)(imageWidth * scaleFactor + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
		                MeasureSpec.makeMeasureSpec((int)(imageHeight * scaleFactor + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
		            );
		        } else {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
	    	} else if (widthDriven) { // width is driven.
		        double imageWidth = d.getIntrinsicWidth();

		        if (imageWidth > 0) {
		            // availableWidth / imageWidth is the scaling factor to make image fit to available width. multiply by image height to fit to available width.
		            // Adding 0.5 rounds to the nearest pixel.
		            int height = (int) (0.5 + availableWidth * d.getIntrinsicHeight() / imageWidth);
		            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY));
		        } else { // could not adjust to available width.
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
	    	} else if (heightDriven) { // height is driven.
		        double imageHeight = d.getIntrinsicHeight();

		        if (imageHeight > 0) {
		            // availableHeight / imageHeight is the scaling factor to make image fit to available height. multiply by image width to fit to available height.
		            // Adding 0.5 rounds to the nearest pixel.
		            int width = (int) (0.5 + availableHeight * d.getIntrinsicWidth() / imageHeight);
		            super.onMeasure(MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
		        } else { // could not adjust to available height.
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
		    } else { // neither dimension is driven: behave like regular ImageView.
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
	    } else { // no drawable: behave like regular ImageView.
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}
	
	
}
