package com.pelretor.visualizer.view.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelretor.visualizer.view.AudioData;
import com.pelretor.visualizer.view.FFTData;

/**
 * Draws the FFT's magnitudes as vertical bars from the bottom edge, or from the top edge when top
 * is true.
 */
public class BarGraphRenderer extends Renderer {

	/**
	 * Largest magnitude a byte FFT bin can have, in dB: 10 * log10(128^2 + 128^2).
	 */
	private static final float MAX_DB = 45f;

	private int mDivisions;
	private boolean mTop;

	/**
	 * @param divisions one bar is drawn for every divisions-th FFT bin.
	 */
	public BarGraphRenderer(int divisions, Paint paint, boolean top) {
		super(paint);
		mDivisions = divisions;
		mTop = top;
	}

	@Override
	public void render(Canvas canvas, AudioData data, Rect rect) {
		// Only the FFT is drawn.
	}

	@Override
	public void render(Canvas canvas, FFTData data, Rect rect) {
		// bytes holds the real and imaginary parts of bin k at 2k and 2k + 1, from bin 1 on.
		int bars = data.bytes.length / (2 * mDivisions);
		for (int i = 1; i < bars; i++) {
			int k = i * mDivisions;
			byte rfk = data.bytes[2 * k];
			byte ifk = data.bytes[2 * k + 1];
			float magnitude = rfk * rfk + ifk * ifk;
			float db = magnitude > 0 ? 10 * (float) Math.log10(magnitude) : 0;
			float height = rect.height() * db / MAX_DB;
			float x = rect.left + rect.width() * i / (float) bars;
			if (mTop) {
				canvas.drawLine(x, rect.top, x, rect.top + height, mPaint);
			}
			else {
				canvas.drawLine(x, rect.bottom, x, rect.bottom - height, mPaint);
			}
		}
	}
}
