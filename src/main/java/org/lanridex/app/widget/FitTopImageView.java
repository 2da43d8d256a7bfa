/*
 * Shows a drawable scaled so its width fills the view's padded width, drawn from the top with no
 * vertical centering. The view sets its own height from its width, so tall images are cut off at
 * the bottom. The scale matrix is recomputed on every size change and before every draw, so it
 * keeps up with new drawables and new sizes.
 */
package org.lanridex.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Scales the image to the view's width and aligns it to the top;
 * whatever does not fit below is cut off.
 */
public class FitTopImageView extends ImageView {
	public static final String TAG = FitTopImageView.class.getSimpleName();
	
	public FitTopImageView(Context context) {
		super(context);
		init();
	}
	
	public FitTopImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FitTopImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		// Only MATRIX scale type makes ImageView use the matrix passed to setImageMatrix.
		setScaleType(ScaleType.MATRIX);
	}
	
	/**
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The super call is kept, but its measured size is replaced on the next lines.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height ignores heightMeasureSpec and keeps a 280:396 ratio: a width of 280 gives 396,
		// and 560 gives 792.
		int height = Math.round(width * 396.f / 280.f);
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		adjustMatrix();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		adjustMatrix();
		super.onDraw(canvas);
	}

	private void adjustMatrix() {
		Matrix imageMatrix = getImageMatrix();
		
		if (imageMatrix == null) {
			imageMatrix = new Matrix();
		}
		
		// Reset first so that repeated calls do not compound the previous scale.
		imageMatrix.reset();

		Drawable drawable = getDrawable();
		
		if (drawable != null) {
			int imageWidth = drawable.getIntrinsicWidth();
			
			// Drawables with no intrinsic size report -1, and 0 would divide by zero, so the
			// matrix is left unscaled in both cases.
			if (imageWidth > 0) {
				// Example: a padded width of 560 and an image 140 wide give a scale of 4, applied
				// equally to both axes so the aspect ratio is kept.
				float scale = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / imageWidth;
				imageMatrix.setScale(scale, scale);
				setImageMatrix(imageMatrix);
			}
		}
	}
}
