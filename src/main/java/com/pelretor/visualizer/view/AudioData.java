package com.pelretor.visualizer.view;

/**
 * Holds a buffer of raw audio waveform data.
 */
public class AudioData {
	public byte[] bytes;

	/**
	 * Keeps the caller's array reference; no copy is made.
	 */
	public AudioData(byte[] bytes) {
		this.bytes = bytes;
	}
}
