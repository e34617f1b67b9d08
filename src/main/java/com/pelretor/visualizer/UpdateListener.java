/*
 * Mirrors the active media session into VisualizerActivity's views. Metadata updates set the title
 * and subtext, swap the album art in the activity's switcher and recolour through parent.setColor.
 * Playback-state updates set the play button's icon and its "paused" or "playing" tag, which the
 * activity's click handler reads to choose play or pause. The constructor hides both text views
 * until the first metadata arrives.
 */
package com.pelretor.visualizer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.view.View;
import android.widget.TextView;

import at.markushi.ui.CircleButton;

public class UpdateListener extends MediaController.Callback {

	/**
	 * Last bitmap taken from the metadata; replaced on each non-null metadata update and null when
	 * neither art key holds one.
	 */
	private Bitmap albumArt;
	private VisualizerActivity parent;

	public UpdateListener() {

	}

	public UpdateListener(VisualizerActivity activity) {

		// Both text views stay hidden until onMetadataChanged makes them visible again.
		parent = activity;
		((TextView) parent.findViewById(R.id.title)).setVisibility(View.INVISIBLE);
		((TextView) parent.findViewById(R.id.subText)).setVisibility(View.INVISIBLE);

	}

	@SuppressLint("NewApi")
	@Override
	public void onMetadataChanged(MediaMetadata metadata) {

		// Null metadata leaves every view as it was.
		if (metadata != null) {

            // get the album metadata
			String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
			String album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
			String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
			String albumArtist = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);

            // Show things that have text
			((TextView) parent.findViewById(R.id.title)).setVisibility(View.VISIBLE);
			((TextView) parent.findViewById(R.id.subText)).setVisibility(View.VISIBLE);

			// Some players use art instead of album art. Check for both
			albumArt = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
			if (albumArt == null) {
				albumArt = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
			}

			// With no art, the switcher is cleared and setColor(null) falls back to the default
			// colour.
			if (albumArt != null) {
				parent.switcher.setImageDrawable(new BitmapDrawable(parent.getResources(), albumArt));
				parent.setColor(albumArt);
			}
			else {				
				parent.switcher.setImageDrawable(null);
				parent.setColor(null);
			}

			// Passing true hides the instructions, so they appear only when no art was found.
			parent.showInstructions(albumArt != null);

            // Set the text fields
			if (title != null && !title.equals("")) {				
				((TextView) parent.findViewById(R.id.title)).setText(title);
			}
			else {
				((TextView) parent.findViewById(R.id.title)).setVisibility(View.INVISIBLE);
			}
			// Album artist wins over artist; for album artist "A" and album "B" the subtext is "A
			// - B", and with a null album it is just "A".
			if (albumArtist != null && !albumArtist.equals("")) {
				((TextView) parent.findViewById(R.id.subText)).setText(album != null ? albumArtist + " - " + album : albumArtist);
			}
			else if (artist != null && !artist.equals("")) {
				((TextView) parent.findViewById(R.id.subText)).setText(album != null ? artist + " - " + album : artist);
			}
			else {
				((TextView) parent.findViewById(R.id.subText)).setVisibility(View.INVISIBLE);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onPlaybackStateChanged(PlaybackState state) {

		CircleButton button = (CircleButton) parent.findViewById(R.id.play);
		// A null state leaves the button's icon and tag unchanged.
		if (state != null) {

			// The tag holds the state the click handler toggles from. Other states leave the button
			// unchanged.
			if (state.getState() == PlaybackState.STATE_PAUSED) {
				button.setTag("paused");
				button.setImageResource(R.drawable.ic_av_play);
			}
			if (state.getState() == PlaybackState.STATE_PLAYING) {
				button.setTag("playing");
				button.setImageResource(R.drawable.ic_av_pause);
			}

		}
	}
}
