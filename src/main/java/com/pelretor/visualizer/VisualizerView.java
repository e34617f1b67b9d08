package com.pelretor.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import com.pelretor.visualizer.view.AudioData;
import com.pelretor.visualizer.view.FFTData;
import com.pelretor.visualizer.view.renderer.Renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures the device's output mix and has its renderers draw the latest waveform and FFT.
 */
public class VisualizerView extends View {

	private Visualizer mVisualizer;
	private AudioData mAudioData;
	private FFTData mFFTData;
	private final List<Renderer> mRenderers = new ArrayList<Renderer>();
	private final Rect mRect = new Rect();

	public VisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts capturing audio session 0, the output mix. Any earlier capture is released first.
	 */
	public void link() {
		release();
		mVisualizer = new Visualizer(0);
		// The largest size the platform allows, and its default.
		mVisualizer.setCaptureSize(1024);
		mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {

			@Override
			public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
				mAudioData = new AudioData(bytes);
				invalidate();
			}

			@Override
			public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
				mFFTData = new FFTData(bytes);
				invalidate();
			}
		}, Visualizer.getMaxCaptureRate() / 2, true, true);
		mVisualizer.setEnabled(true);
	}

	public void addRenderer(Renderer renderer) {
		mRenderers.add(renderer);
	}

	public void clearRenderers() {
		mRenderers.clear();
	}

	/**
	 * Recolours what every renderer draws.
	 */
	public void setColor(int color) {
		for (Renderer r : mRenderers) {
			r.setColor(color);
		}
		invalidate();
	}

	/**
	 * Stops capturing until link is called again.
	 */
	public void onPause() {
		if (mVisualizer != null) {
			mVisualizer.setEnabled(false);
		}
	}

	public void release() {
		if (mVisualizer != null) {
			mVisualizer.release();
			mVisualizer = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mRect.set(0, 0, getWidth(), getHeight());
		for (Renderer r : mRenderers) {
			if (mAudioData != null) {
				r.render(canvas, mAudioData, mRect);
			}
			if (mFFTData != null) {
				r.render(canvas, mFFTData, mRect);
			}
		}
	}
}
