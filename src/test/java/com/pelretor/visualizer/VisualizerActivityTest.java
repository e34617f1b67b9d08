/*
 * Drives VisualizerActivity under Robolectric with native graphics, so drawn pixels can be read
 * back. Media sessions come from the shadow session manager, audio capture from the shadow
 * Visualizer, and Palette's background work from a paused executor that only runs when settle is
 * called. setUp stores red as the default colour and grants notification access. launch stores the
 * controller that tests use to pause, resume, recreate or destroy the activity. Private fields of
 * the activity and its views are read by reflection to see which capture, player or colour is
 * live.
 */
package com.pelretor.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretor.visualizer.utils.NotificationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import android.support.v7.graphics.Palette;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisualizerActivityTest {

	/**
	 * Default colour stored before each launch; it is also one of the two colours in the generated
	 * album art.
	 */
	private static final int RED = 0xFFFF0000;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final ShadowMediaSessionManager sessions = shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE));
	/**
	 * AsyncTask work, which Palette's asynchronous generation uses, queues here instead of
	 * running, so tests can look before colours are computed.
	 */
	private final PausedExecutorService palette = new PausedExecutorService();
	private ActivityController<VisualizerActivity> controller;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(palette);
		prefs.edit().putInt("defaultColor", RED).commit();
		access(true);
	}

	@After
	public void tearDown() {
		// Put back so AsyncTasks in other test classes run on the normal executor.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** Connects or disconnects the listener as the system does when access is granted or revoked. */
	private static void access(boolean granted) {
		// The access flag is static, so a new service instance is enough to flip it for the next
		// launch.
		NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
		if (granted) {
			listener.onListenerConnected();
		}
		else {
			listener.onListenerDisconnected();
		}
	}

	private VisualizerActivity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup takes the activity through create, start, resume and visible, as a launcher start
		// would.
		controller = Robolectric.buildActivity(VisualizerActivity.class, intent).setup();
		return controller.get();
	}

	/** Lets Palette finish and every colour animation end. */
	private void settle() {
		palette.runAll();
		// Two seconds of main-looper time, which must outlast the activity's colour animations for
		// the final colours to be read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private MediaController player(MediaMetadata metadata) {
		MediaController player = new MediaController(app, new MediaSession(app, "player").getSessionToken());
		shadowOf(player).setMetadata(metadata);
		// Registering the controller as an active session is what the activity sees; adding one
		// while it runs switches it to that player.
		sessions.addController(player);
		return player;
	}

	private static MediaMetadata metadata(String title, String albumArtist, String artist, Bitmap art) {
		MediaMetadata.Builder b = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
				.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, albumArtist)
				.putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
				.putString(MediaMetadata.METADATA_KEY_ALBUM, "Record");
		if (art != null) {
			b.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
		}
		return b.build();
	}

	/** Album art in a vibrant red and a light vibrant green. */
	private static Bitmap art() {
		// A 10 by 10 bitmap: the first 50 pixels red, the last 50 light green, giving Palette a
		// vibrant and a light vibrant swatch to find.
		int[] pixels = new int[100];
		Arrays.fill(pixels, 0, 50, RED);
		Arrays.fill(pixels, 50, 100, 0xFF80FF80);
		return Bitmap.createBitmap(pixels, 10, 10, Bitmap.Config.ARGB_8888);
	}

	private static android.media.audiofx.Visualizer capture(Activity a) {
		// The capture object is private to VisualizerView and is replaced on each link, so it is
		// fetched fresh each time.
		return ReflectionHelpers.getField(a.findViewById(R.id.visualizerView), "mVisualizer");
	}

	/** Feeds a loud FFT to the capture and returns the colour drawn near the view's bottom centre. */
	private static int barColor(Activity a) {
		View view = a.findViewById(R.id.visualizerView);
		ShadowVisualizer shadow = shadowOf(capture(a));
		shadow.setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getFft(byte[] fft) {
				// Every bin gets real and imaginary parts of 100: magnitude 20000, which is 10 *
				// log10(20000) ≈ 43 dB, so bars rise about 43/45 of the view's height and cover
				// the sampled pixel near the bottom.
				Arrays.fill(fft, (byte) 100);
				return android.media.audiofx.Visualizer.SUCCESS;
			}
		});
		// The capture callback builds the FFT data and invalidates the view; the next draw uses
		// it.
		shadow.triggerDataCapture();
		return bottomPixel(view);
	}

	/** Draws the view and returns the colour near its bottom centre, where the bars start. */
	private static int bottomPixel(View view) {
		// A fresh ARGB bitmap starts fully transparent, so the pixel reads 0 wherever nothing was
		// drawn.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Two pixels above the bottom edge, where bars drawn upward from the bottom always pass.
		return bitmap.getPixel(view.getWidth() / 2, view.getHeight() - 2);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int buttonColor(Activity a) {
		// The colour the play button holds in its private defaultColor field.
		return ReflectionHelpers.getField(a.findViewById(R.id.play), "defaultColor");
	}

	/** Whether the album-art switcher holds the bitmap (Robolectric's switcher shows children out of step). */
	private static boolean showsArt(VisualizerActivity a, Bitmap art) {
		for (int i = 0; i < a.switcher.getChildCount(); i++) {
			Object d = ((ImageView) a.switcher.getChildAt(i)).getDrawable();
			// sameAs compares pixels, so the match holds even if the switcher holds another bitmap
			// instance with the same content.
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().sameAs(art)) {
				return true;
			}
		}
		return false;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean showsIcon(View play, int icon) {
		// Drawables loaded from the same resource share a constant state, so equal states mean the
		// button shows that icon.
		return play.getContext().getDrawable(icon).getConstantState() == ((ImageView) play).getDrawable().getConstantState();
	}

	private static long lastAction(MediaController player) {
		// Stays 0 while no transport action has been sent.
		return shadowOf(player.getTransportControls()).getLastPerformedAction();
	}

	@Test
	public void launcherOpensFullScreenVisualizerWithItsFonts() {
		VisualizerActivity a = launch();
		// The action bar starts hidden, and the static fonts are loaded and set on the title and
		// sub text.
		assertFalse(a.getActionBar().isShowing());
		assertNotNull(VisualizerActivity.titleFont);
		assertSame(VisualizerActivity.titleFont, ((TextView) a.findViewById(R.id.title)).getTypeface());
		assertSame(VisualizerActivity.font, ((TextView) a.findViewById(R.id.subText)).getTypeface());
	}

	@Test
	public void capturedFftIsDrawnInDefaultColourAndCaptureFollowsLifecycle() {
		VisualizerActivity a = launch();
		// Nothing has been captured yet, so the view draws nothing at its bottom.
		assertEquals(0, bottomPixel(a.findViewById(R.id.visualizerView)));
		settle();
		// No album art is involved, so bars take the stored default red.
		assertEquals(RED, barColor(a));
		android.media.audiofx.Visualizer linked = capture(a);
		assertTrue(linked.getEnabled());
		controller.pause();
		assertFalse(linked.getEnabled());
		controller.resume();
		// Resume links again, and linking releases the old capture first, which makes it throw
		// when queried.
		assertThrows(IllegalStateException.class, linked::getEnabled);
		android.media.audiofx.Visualizer relinked = capture(a);
		assertTrue(relinked.getEnabled());
		// Destroying the activity must release the current capture as well.
		controller.pause().stop().destroy();
		assertThrows(IllegalStateException.class, relinked::getEnabled);
	}

	@Test
	public void immersiveHidesBarsAndItsAbsencePadsContent() {
		VisualizerActivity a = launch();
		View content = a.findViewById(R.id.content);
		// A click on the visualizer turns on sticky immersive mode; with it on, regaining focus
		// leaves the content unpadded.
		a.findViewById(R.id.visualizerView).performClick();
		assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		a.onWindowFocusChanged(true);
		assertEquals(0, content.getPaddingTop());

		prefs.edit().putBoolean("immersive", false).commit();
		controller.pause().resume();
		// With immersive off, the content is padded by the status bar height and the status bar is
		// translucent; regaining focus keeps the padding.
		assertEquals(a.getStatusBarHeight(), content.getPaddingTop());
		a.onWindowFocusChanged(true);
		assertEquals(a.getStatusBarHeight(), content.getPaddingTop());
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
	}

	@Test
	public void recreateBringsBackNowPlaying() {
		// Album colours off, so the button and bars must stay the default red after recreation.
		prefs.edit().putBoolean("albumBasedColor", false).commit();
		Bitmap art = art();
		player(metadata("Song", "Band", null, art));
		launch();
		settle();
		// No session is left, so the restored title, sub text and art must come from the
		// activity's saved state.
		sessions.clearControllers();
		controller.recreate();
		VisualizerActivity a = controller.get();
		settle();
		assertEquals("Song", text(a, R.id.title));
		assertEquals("Band - Record", text(a, R.id.subText));
		assertTrue(showsArt(a, art));
		assertEquals(RED, buttonColor(a));
		assertEquals(RED, barColor(a));
		assertEquals(View.VISIBLE, a.instructions.getVisibility());

		player(metadata("Other", "Group", null, null));
		// A later resume still picks up a newly added session.
		controller.pause().resume();
		assertEquals("Other", text(a, R.id.title));
	}

	@Test
	public void tunnelDecodeStartsSilentLoopingPlayer() {
		// With the property false, no silent player is made.
		ShadowSystemProperties.override("tunnel.decode", "false");
		assertNull(ReflectionHelpers.getField(launch(), "mSilentPlayer"));

		ShadowSystemProperties.override("tunnel.decode", "true");
		// The shadow media player needs info for the raw resource's URI before it can create a
		// player for it: 1000 ms long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.silence),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer silent = ReflectionHelpers.getField(launch(), "mSilentPlayer");
		assertTrue(silent.isLooping());
		assertTrue(silent.isPlaying());
		controller.pause();
		// Pausing releases the silent player, and resuming starts a new one that plays.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(silent).getState());
		controller.resume();
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(controller.get(), "mSilentPlayer")).isPlaying());
	}

	@Test
	public void trackerNamesMainViewAndActivityStartStopAreReported() {
		launch();
		controller.pause().stop();
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
			log.append(item.msg).append('\n');
		}
		// With (?s) the dots also match newlines, and the lines must appear in this order: the
		// screen name is reported before the activity's start and stop.
		assertTrue(log.toString(), log.toString().matches(
				"(?s).*screen: Main View\n.*activity start: VisualizerActivity\n.*activity stop: VisualizerActivity\n"));
	}

	@Test
	public void withoutAccessAsksOnceAndConnectsOnEachReturn() {
		// Without access, launch shows one toast and makes exactly one request for the
		// notification listener settings, and the title stays empty.
		access(false);
		MediaController player = player(metadata("Song", "Band", null, null));
		VisualizerActivity a = launch();
		assertEquals("Please Check the Box Next to Visualizer", ShadowToast.getTextOfLatestToast());
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", request.intent.getAction());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertEquals("", text(a, R.id.title));

		// Returning from settings connects to the active session and shows its title.
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals("Song", text(a, R.id.title));
		controller.pause().resume();
		// Resume asks again; answering again must leave exactly one callback on the player, so
		// reconnecting does not stack callbacks.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(player).getCallbacks().size());
	}

	@Test
	public void nowPlayingShowsTitleArtistLineAndArt() {
		Bitmap art = art();
		MediaController player = player(metadata("Song", "Band", "Singer", art));
		VisualizerActivity a = launch();
		assertEquals("Song", text(a, R.id.title));
		assertEquals("Band - Record", text(a, R.id.subText));
		assertTrue(showsArt(a, art));
		assertEquals(View.GONE, a.instructions.getVisibility());

		// An empty title hides the title and shows the instructions, and a missing album artist
		// makes the sub text fall back to the artist.
		shadowOf(player).executeOnMetadataChanged(metadata("", null, "Singer", null));
		idle();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.title).getVisibility());
		assertEquals("Singer - Record", text(a, R.id.subText));
		assertEquals(View.VISIBLE, a.instructions.getVisibility());

		// With no artist at all, the sub text is hidden even though the album is set.
		shadowOf(player).executeOnMetadataChanged(metadata("Song", null, null, null));
		idle();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.subText).getVisibility());
	}

	@Test
	public void albumArtColoursButtonAndBarsUnlessTurnedOff() {
		// The same Palette computation run here gives the expected colours, with red as the
		// fallback.
		Palette expected = Palette.from(art()).generate();
		player(metadata("Song", "Band", null, art()));
		VisualizerActivity a = launch();
		settle();
		// Guards that the album colour differs from the default, so the next checks tell them
		// apart.
		assertNotEquals(RED, expected.getLightVibrantColor(RED));
		assertEquals(expected.getLightVibrantColor(RED), buttonColor(a));
		assertEquals(expected.getVibrantColor(RED), barColor(a));

		prefs.edit().putBoolean("albumBasedColor", false).putInt("defaultColor", 0xFF0000FF).commit();
		// setColor reads the preferences again: with album colours off, the default colour is used
		// even though art is passed.
		a.setColor(art());
		settle();
		assertEquals(0xFF0000FF, buttonColor(a));
		assertEquals(0xFF0000FF, barColor(a));
	}

	@Test
	public void transportButtonsFollowPlaybackState() {
		MediaController player = player(metadata("Song", "Band", null, null));
		VisualizerActivity a = launch();
		View play = a.findViewById(R.id.play);
		play.performClick();
		// With no playback state received yet, the click sends no action.
		assertEquals(0, lastAction(player));

		shadowOf(player).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
		idle();
		assertTrue(showsIcon(play, R.drawable.ic_av_pause));
		play.performClick();
		assertEquals(PlaybackState.ACTION_PAUSE, lastAction(player));
		// The icon flips on the click itself, without waiting for a new playback state.
		assertTrue(showsIcon(play, R.drawable.ic_av_play));
		play.performClick();
		assertEquals(PlaybackState.ACTION_PLAY, lastAction(player));
		a.findViewById(R.id.next).performClick();
		assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, lastAction(player));
		a.findViewById(R.id.previous).performClick();
		assertEquals(PlaybackState.ACTION_SKIP_TO_PREVIOUS, lastAction(player));

		shadowOf(player).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f).build());
		idle();
		assertTrue(showsIcon(play, R.drawable.ic_av_play));
	}

	@Test
	public void followsFirstActiveSessionAndGoesInertWithNone() {
		MediaController first = player(metadata("Song", "Band", null, null));
		VisualizerActivity a = launch();
		// With no session left, the buttons send nothing, not even to the session that was
		// followed before.
		sessions.clearControllers();
		a.findViewById(R.id.next).performClick();
		assertEquals(0, lastAction(first));

		MediaController second = player(metadata("Other", "Group", null, null));
		assertEquals("Other", text(a, R.id.title));
		// Switching moves the callback from the old session to the new one, so only one is
		// registered.
		assertTrue(shadowOf(first).getCallbacks().isEmpty());
		assertEquals(1, shadowOf(second).getCallbacks().size());
		a.findViewById(R.id.next).performClick();
		assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, lastAction(second));

		controller.pause().stop().destroy();
		// Destroying the activity unregisters its callback and stops it following session changes,
		// so a later session gets no callback.
		assertTrue(shadowOf(second).getCallbacks().isEmpty());
		assertTrue(shadowOf(player(metadata("Third", "Trio", null, null))).getCallbacks().isEmpty());
	}
}
