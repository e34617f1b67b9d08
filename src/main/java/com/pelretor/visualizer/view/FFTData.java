package com.pelretor.visualizer.view;

/**
 * Holds a buffer of FFT data.
 */
public class FFTData {
	public byte[] bytes;

	/**
	 * Keeps the caller's array reference; no copy is made.
	 */
	public FFTData(byte[] bytes) {
		this.bytes = bytes;
	}
}
