package com.pelretor.visualizer.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemProperties;

import com.pelretor.visualizer.R;

/**
 * Where the platform decodes audio in tunnel mode, the output mix carries no data for the
 * visualizer unless another player runs. A silent looping player is that player.
 */
public class TunnelPlayerWorkaround {

	private static final String SYSTEM_PROP_TUNNEL_DECODE_ENABLED = "tunnel.decode";

	/**
	 * True when the tunnel.decode system property is set.
	 */
	public static boolean isTunnelDecodeEnabled(Context context) {
		return SystemProperties.getBoolean(SYSTEM_PROP_TUNNEL_DECODE_ENABLED, false);
	}

	/**
	 * Starts a player looping the silent raw sound and returns it.
	 */
	public static MediaPlayer createSilentMediaPlayer(Context context) {
		MediaPlayer player = MediaPlayer.create(context, R.raw.silence);
		player.setLooping(true);
		player.start();
		return player;
	}
}
