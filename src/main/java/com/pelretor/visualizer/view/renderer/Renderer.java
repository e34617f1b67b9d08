package com.pelretor.visualizer.view.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelretor.visualizer.view.AudioData;
import com.pelretor.visualizer.view.FFTData;

/**
 * Draws captured audio into a rectangle of the visualizer view with its paint.
 */
public abstract class Renderer {

	protected Paint mPaint;

	public Renderer(Paint paint) {
		mPaint = paint;
	}

	public abstract void render(Canvas canvas, AudioData data, Rect rect);

	public abstract void render(Canvas canvas, FFTData data, Rect rect);

	public void setColor(int color) {
		mPaint.setColor(color);
	}
}
