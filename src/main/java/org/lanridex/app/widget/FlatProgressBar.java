/*
 * Draws a horizontal bar: a solid rectangle for the completed part, followed by a row of small
 * dots up to the end of the bar. The setters store max and progress as fractions and trigger a
 * redraw. onDraw does not call super, so any ImageView drawable is never painted.
 */
package org.lanridex.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

// FlatProgressBar is a horizontal progress bar with filled square for left
// side and dotted line for the right side.
public class FlatProgressBar extends ImageView {
	public static final String TAG = FlatProgressBar.class.getSimpleName();

	public static final int COLOR = 0xff999999;
	Paint dotPaint;
	Paint fillPaint;
	float dotDistance;
	float dotRadius;

	public FlatProgressBar(Context context) {
		super(context);
		init();
	}

	public FlatProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FlatProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		dotPaint = new Paint();
		dotPaint.setColor(COLOR);
		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setAntiAlias(true);

		fillPaint = new Paint();
		fillPaint.setColor(COLOR);
		fillPaint.setStyle(Paint.Style.FILL);

		// Spacing of 8dp and radius of 1dp are converted to pixels with the screen density.
		dotDistance = 8 * getResources().getDisplayMetrics().density;
		dotRadius = 1 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();

		// max is a fraction of the view width, not a count. For example, a width of 201 and a max
		// of 0.5 give a bar 100px long. Both fields default to 0, so nothing visible is drawn
		// until setMax is called.
		float barWidth = (width - 1) * max;

		// filled
		float filled = barWidth * progress;
		canvas.drawRect(0, 0, filled, height - 1, fillPaint);

		// dotted
		for (float x = filled + dotDistance / 1.5f; x < barWidth - dotDistance / 2; x += dotDistance) {
			// Dots are centred vertically, offset by half a pixel to match the rectangle's height
			// - 1 bottom edge.
			canvas.drawCircle(x, height / 2.f - 0.5f, dotRadius, dotPaint);
		}
	}

	private float progress;
	private float max;

	public float getProgress() {
		return progress;
	}

	/**
	 * Values are not clamped, and invalidate schedules a redraw with the new value.
	 */
	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	public float getMax() {
		return max;
	}

	public void setMax(float max) {
		this.max = max;
		invalidate();
	}
}
