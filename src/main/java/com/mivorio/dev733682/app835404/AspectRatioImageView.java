package com.mivorio.dev733682.app835404;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that derives one or both measured dimensions from the drawable's intrinsic aspect
 * ratio. The available space can be capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean widthDriven;
	private final boolean heightDriven;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView (Context context, AttributeSet attrs) {

		this(context, attrs, 0);
	}

	public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		// Attribute 0 is a bit set: bit value 1 makes width drive the size and bit value 2 makes
		// height drive it. With both set, the image is scaled to fit inside both limits.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Size the image based on width?
		this.widthDriven = ((a.getInt(R.styleable.AspectRatioImageView_aspectSizing, 0) & 1) == 1);

		// Size image based on height?
		this.heightDriven = ((a.getInt(R.styleable.AspectRatioImageView_aspectSizing, 0) & 2) == 2);

		// Get parent view id (or -1 for none)
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);

		// Get ratio, if any
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		// Recycle only after every attribute has been read; the array must not be used afterwards.
		a.recycle();
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

		int measuredWidthSpec = widthMeasureSpec;
		int measuredHeightSpec = heightMeasureSpec;

		// Get width/height specifications
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthPadding = getPaddingLeft() + getPaddingRight();
		int heightPadding = getPaddingTop() + getPaddingBottom();

		// Get maximum available width/height from parent
		double maxWidth = widthSize - widthPadding;
		double maxHeight = heightSize - heightPadding;

		// Get maximum available width / height from the given ancestor view?
		if (this.parentViewId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
			ViewParent parent = getParent();
			// The walk ends at the window root, whose parent is not a View.
			while (parent instanceof View) {
				// Walks up the chain and uses only the first ancestor whose id matches.
				View parentView = (View)parent;
				if (parentView.getId() == this.parentViewId) {

					// Get layout params
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {

						// Get maximum allowed width
						double maximumAllowedWidth = params.width > 0 ? params.width : parentView.getMeasuredWidth();

						// Horizontal padding = (paddingLeft + paddingRight)
						double displayPadding = getPaddingLeft() + getPaddingRight();

						// Calculate actual allowed size
						double allowed = (maximumAllowedWidth * this.widthRatio) - displayPadding;
						if (allowed > 0) {
							if (maxWidth > allowed) maxWidth = allowed;
						}

						// Get maximum allowed height
						double maximumAllowedHeight = params.height > 0 ? params.height : parentView.getMeasuredHeight();

						// Vertical padding = (paddingTop + paddingBottom)
						displayPadding = getPaddingTop() + getPaddingBottom();

						// Calculate actual allowed size
						allowed = (maximumAllowedHeight * this.heightRatio) - displayPadding;
						if (allowed > 0) {
							if (maxHeight > allowed) maxHeight = allowed;
						}
					}

					break;
				}

				parent = parentView.getParent();
			}
		}

		// Get native image size
		final Drawable drawable = getDrawable();
		if (drawable != null) {

			// Override both width and height (they will both be scaled to fit)
			if (this.widthDriven && this.heightDriven) {

				// Get original drawable dimensions
				double drawableImageWidth = drawable.getIntrinsicWidth();
				double drawableImageHeight = drawable.getIntrinsicHeight();
				// Drawables without a natural size report -1, so those keep the parent's specs
				// unchanged.
				if (drawableImageWidth > 0 && drawableImageHeight > 0) {

					// Determine scale factor
					double aspectRatio = Math.abs(maxWidth / drawableImageWidth);
					// The smaller scale keeps the whole image inside both limits. Example: a
					// 200x100 drawable with a 300x300 limit gives min(1.5, 3) = 1.5, so 300x150.
					aspectRatio = Math.min(aspectRatio, Math.abs(maxHeight / drawableImageHeight));

					// Span the full width requested
					int widthSpan = (int)((drawableImageWidth * aspectRatio) + 0.5) + widthPadding;
					int heightSpan = (int)((drawableImageHeight * aspectRatio) + 0.5) + heightPadding;

					// Respect requested widths/heights
					measuredWidthSpec = MeasureSpec.makeMeasureSpec(widthSpan, MeasureSpec.EXACTLY);
					measuredHeightSpec = MeasureSpec.makeMeasureSpec(heightSpan, MeasureSpec.EXACTLY);
				} else {

					// Use suggestions by system
					measuredWidthSpec = widthMeasureSpec;
					measuredHeightSpec = heightMeasureSpec;
				}
			} else if (this.widthDriven) {

				// Get original drawable dimensions
				double drawableImageWidth = drawable.getIntrinsicWidth();
				if (drawableImageWidth > 0) {

					// Scale height proportionally to scaled width
					double height = maxWidth * drawable.getIntrinsicHeight() / drawableImageWidth;
					int heightSpan = (int)( height + 0.5) + heightPadding;

					// Respect this requested heightSpan, but use suggested width
					measuredWidthSpec = widthMeasureSpec;
					measuredHeightSpec = MeasureSpec.makeMeasureSpec(heightSpan, MeasureSpec.EXACTLY);
				} else {

					// Use suggestions by system
					measuredWidthSpec = widthMeasureSpec;
					measuredHeightSpec = heightMeasureSpec;
				}
			} else if (this.heightDriven) {

				// Get original drawable dimensions
				double drawableImageHeight = drawable.getIntrinsicHeight();
				if (drawableImageHeight > 0) {

					// Scale width proportionally to scaled height
					double width = maxHeight * drawable.getIntrinsicWidth() / drawableImageHeight;
					int widthSpan = (int)(width + 0.5) + widthPadding;

					// Respect this requested widthSpan, but use height suggested by system
					measuredWidthSpec = MeasureSpec.makeMeasureSpec(widthSpan, MeasureSpec.EXACTLY);
					measuredHeightSpec = heightMeasureSpec;
				} else {

					// Use suggestions by system
					measuredWidthSpec = widthMeasureSpec;
					measuredHeightSpec = heightMeasureSpec;
				}
			} else {

				// Nothing to override
				measuredWidthSpec = widthMeasureSpec;
				measuredHeightSpec = heightMeasureSpec;
			}
		} else {

			// No drawable
			measuredWidthSpec = widthMeasureSpec;
			measuredHeightSpec = heightMeasureSpec;
		}

		// Set measured dimension
		super.onMeasure(measuredWidthSpec, measuredHeightSpec);
	}
}
