/*
 * Drives the app through each user job under Robolectric. A fresh Host stands in for Android's
 * service handling and audio device, and a fresh Host.Server stands in for the song server on
 * localhost. Each test launches MainActivity or another screen and taps buttons at the centre of
 * their bounds arrays through the background view. It then pumps the host and waits for the app's
 * broadcasts, seen as "ACTION id" strings, before checking the database, the files, the views, the
 * foreground notification and the activities started. setUp and tearDown bracket every test, so
 * each one starts with no services running and no songs on the server.
 */
package com.ixvenia.dialasong2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** One test a job of shared/JOBS.md, each run as a user runs it, with Host as Android. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
	private Host host;
	private Host.Server server;
	private ActivityController<MainActivity> screen;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Host installs its media player hooks and broadcast receiver in its constructor, so it
		// has to exist before the app creates any player or sends any broadcast.
		host = new Host();
		// The server listens as soon as it is built, with no songs, so a test that adds none is
		// served an empty playlist.
		server = new Host.Server();
	}

	@After
	public void tearDown() {
		// Destroys every service Host created, whether or not the app stopped it, before the
		// server stops.
		host.shutdown();
		server.stop();
	}

	private void launch() {
		screen = host.launch();
		main = screen.get();
	}

	/**
	 * Fails the test unless the broadcast arrives within Host's 10000 ms wait; earlier broadcasts
	 * count too, unless the list was cleared first.
	 */
	private void launchLoaded(String broadcast) throws Exception {
		launch();
		assertTrue(host.awaitBroadcast(broadcast));
	}

	/** A tap in the middle of a MainActivity button's touch area. */
	private void tap(int boundsId) {
		// The background view takes the touches for all buttons. The pump afterwards runs any
		// service intent the tap sent and any stop it asked for.
		Host.tap(main.mBGImageView, main.mHelper, boundsId);
		host.pump();
	}

	private static Bitmap shown(ImageView view) {
		// Relies on the view showing a BitmapDrawable; other drawables fail the test with a
		// ClassCastException.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** A song already in the database, with its file when one is named. */
	static void store(int id, long start, String file, int plays) throws Exception {
		// Writes through SongDB directly, before launch, so the app finds the song already stored
		// as if from an earlier run.
		Context app = RuntimeEnvironment.getApplication();
		Song s = new Song();
		s.setID(String.valueOf(id));
		s.setName("Stored " + id);
		s.setStartTime(String.valueOf(start));
		s.setStream("http://localhost:8642/songs/song" + id + ".mp3");
		SongDB db = new SongDB(app);
		db.addSong(s);
		if (file != null) {
			// The file is 100 zero bytes in the app's private files directory, and setLocal
			// records it as the song's local copy.
			try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
				out.write(new byte[100]);
			}
			db.setLocal(id, file);
		}
		SongDB.setPlayCount(id, plays, app);
	}

	private Song dbSong(int id) {
		return SongDB.getSong(host.app, id);
	}

	private Intent nextActivity() {
		return shadowOf(host.app).getNextStartedActivity();
	}

	/**
	 * Null once the latest dialog has been dismissed. Expects that some AlertDialog has been
	 * shown.
	 */
	private String lastDialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d.isShowing() ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// The pump runs whatever services the dialog button started or stopped.
		host.pump();
	}

	private static void assertSettingsMenu(android.app.Activity a) {
		RoboMenu menu = new RoboMenu(a);
		// Fills a RoboMenu through the activity's own menu code and looks for the settings item in
		// it.
		a.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.menu_settings));
	}

	private void loseFocus(int change) {
		// Replays a focus change through the listener of the app's last focus request, so the
		// player must already have asked for focus. Gains as well as losses go through here.
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
		host.pump();
	}

	@Test
	public void job1LaunchBuildsScaledScreenAndStartsServices() {
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		main = screen.get();
		Resources res = main.getResources();
		// With scale 470/480 = 0.979, the scaled 320 pixel art is 313.3 wide and starts at left =
		// (320 - 313.3) / 2 = 3.33. A bound at x 10 therefore lands at (int) (3.33 + 9.79) = 13.
		float scale = 470f / 480f, left = (320 - scale * 320) / 2;
		ImageView[] views = {main.mBGImageView, main.mNextImageView, main.mGetImageView, main.mPlayImageView,
				main.mURLImageView, main.mQImageView};
		int[] bounds = {R.array.background_image_bounds, R.array.main_next_image_bounds, R.array.main_get_image_bounds,
				R.array.main_play_image_bounds, R.array.main_url_image_bounds, R.array.main_qmark_image_bounds};
		for (int i = 0; i < views.length; i++) {
			int[] b = res.getIntArray(bounds[i]);
			AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) views[i].getLayoutParams();
			assertEquals((int) (left + scale * b[0]), p.x);
			assertEquals((int) (scale * b[1]), p.y);
			assertEquals((int) (scale * (b[2] - b[0])), p.width);
			assertEquals((int) (scale * (b[3] - b[1])), p.height);
			// The shown bitmap has the layout's width, so the store scaled the art to the button
			// before it was shown.
			assertEquals(p.width, shown(views[i]).getWidth());
			assertEquals(p.x, views[i].getLeft());
		}
		assertEquals(470, main.mBGImageView.getHeight());
		assertNotNull(SongDB.uuid(main));
		// No playlist has loaded yet, so the loading dialog carries the playlist download message.
		assertEquals(res.getString(R.string.dowload_playlist), lastDialogMessage());
		Intent player = shadowOf(host.app).getNextStartedService();
		assertEquals(DialASong2.class.getName(), player.getComponent().getClassName());
		// The default is true, so the assertion also fails when the extra is missing.
		assertFalse(player.getBooleanExtra(DialASong2.EXTRA_OFFLINE, true));
		assertEquals(SongManager.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void job2PlaylistIsFetchedStoredAndLoaded() throws Exception {
		store(8, 500, null, 0);
		store(9, 600, "song9.mp3", 0);
		server.song(1, "First Song", 1000, "https://example.com/buy/1", 1000).song(2, "Second Song", 2000, null, 1000);
		launchLoaded("PLIST_LOADED");
		assertNull(lastDialogMessage());
		// The first request the server sees is the playlist, carrying the platform and this
		// device's id in the query.
		assertTrue(server.requests.get(0).startsWith("/playlist?platform=android&udid=android_" + SongDB.uuid(main)));
		assertEquals("First Song", dbSong(1).name());
		assertEquals("https://example.com/buy/1", dbSong(1).purchaseURI());
		assertNull(dbSong(2).purchaseURI());
		assertNull(dbSong(8));
		assertNull(dbSong(9));
		assertFalse(new File(main.getFilesDir(), "song9.mp3").exists());
		// The player service holds both served songs, song 1 first.
		assertEquals(2, host.service(DialASong2.class).mSongs.size());
		assertEquals(1, host.service(DialASong2.class).mSongs.get(0).ID());
	}

	@Test
	public void job3DownloadsAreStoredRecordedAndAnnounced() throws Exception {
		// Song 1 is 70000 bytes, which the server sends as eight 8192 byte chunks and one of 4464,
		// so the test also covers a download spanning many writes.
		server.song(1, "First Song", 1000, null, 70000).song(2, "Second Song", 2000, null, 3000);
		launchLoaded("DOWNLOAD_COMPLETE 2");
		assertTrue(host.broadcasts.contains("DOWNLOAD_COMPLETE 1"));
		for (int id = 1; id <= 2; id++) {
			File file = new File(main.getFilesDir(), "song" + id + ".mp3");
			assertEquals(id == 1 ? 70000 : 3000, file.length());
			assertEquals("song" + id + ".mp3", new SongDB(main).getLocal(id));
		}
	}

	@Test
	public void job3DownloadCutOffIsNotRecorded() throws Exception {
		// At 20 ms a chunk, 400000 bytes take 49 chunks, about a second, which leaves time to stop
		// the server midway.
		server.chunkDelay = 20;
		server.song(1, "First Song", 1000, null, 400000);
		launch();
		File file = new File(main.getFilesDir(), "song1.mp3");
		assertTrue(host.await(() -> file.length() > 0, 10000));
		// Stopping the server cuts the chunked reply. The app must then broadcast ABORT, record no
		// local file and delete the partial one.
		server.stop();
		assertTrue(host.awaitBroadcast("ABORT"));
		assertNull(new SongDB(main).getLocal(1));
		assertFalse(file.exists());
	}

	@Test
	public void job4PlayDownloadsFirstThenPlaysAndPauses() throws Exception {
		server.chunkDelay = 20;
		// Song 1 is still downloading slowly when play is tapped. Song 2, at 8000 bytes, fits in
		// one chunk.
		server.song(1, "First Song", 1000, null, 400000).song(2, "Second Song", 2000, null, 8000);
		launchLoaded("PLIST_LOADED");
		tap(R.array.main_play_bounds);
		// While the song to play downloads, the loading dialog shows the song download message.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.download_song), shadowOf((AlertDialog) loading).getMessage());
		assertTrue(host.awaitBroadcast("PLAYING 2"));
		assertFalse(loading.isShowing());
		assertTrue(DialASong2.isPlaying());
		// Starting a song raises its play count from 0 to 1.
		assertEquals(1, dbSong(2).playCount());
		Notification n = shadowOf(host.service(DialASong2.class)).getLastForegroundNotification();
		assertEquals("Second Song", shadowOf(n).getContentText());
		assertEquals(View.VISIBLE, main.mTapeImageView.getVisibility());
		assertTrue(((AnimationDrawable) main.mTapeImageView.getDrawable()).isRunning());
		assertEquals("SECOND SONG", main.mSongTextView.getText().toString());
		assertEquals(View.VISIBLE, main.mSongTextView.getVisibility());
		// The play button shows the very bitmap the store keeps for the pause art.
		assertSame(main.mStore.fetchBitmap(R.drawable.main_pause), shown(main.mPlayImageView));
		// The download the player asked for went first; the one it pre-empted is fetched again.
		assertTrue(host.awaitBroadcast("DOWNLOAD_COMPLETE 1"));
		assertEquals(400000, new File(main.getFilesDir(), "song1.mp3").length());
		// The song title shows for a while after play starts; here it must hide within 4000 ms.
		assertTrue(host.await(() -> main.mSongTextView.getVisibility() == View.INVISIBLE, 4000));

		// A second tap on the same button pauses.
		tap(R.array.main_play_bounds);
		assertTrue(host.broadcasts.contains("PAUSED"));
		assertFalse(DialASong2.isPlaying());
		assertEquals(View.INVISIBLE, main.mTapeImageView.getVisibility());
		assertSame(main.mStore.fetchBitmap(R.drawable.main_play), shown(main.mPlayImageView));
	}

	@Test
	public void job5NextSkipsAndJumpsToNewSongWhenStarred() throws Exception {
		// Songs 1 and 2 are stored with files and played once. Song 3 is new and must be
		// downloaded, after which NEW_SONG_AVAILABLE is awaited.
		store(1, 1000, "song1.mp3", 1);
		store(2, 2000, "song2.mp3", 1);
		server.song(1, "First Song", 1000, null, 0).song(2, "Second Song", 2000, null, 0).song(3, "Third Song", 3000, null, 1000);
		launchLoaded("DOWNLOAD_COMPLETE 3");
		assertTrue(host.awaitBroadcast("NEW_SONG_AVAILABLE"));
		tap(R.array.main_play_bounds);
		assertTrue(host.awaitBroadcast("PLAYING 1"));
		// With a new song announced, next jumps straight to song 3 and counts a skip on song 1.
		tap(R.array.main_next_bounds);
		assertTrue(host.awaitBroadcast("PLAYING 3"));
		assertEquals(1, dbSong(1).skipCount());
		// After the jump the next button shows its plain art again instead of the star.
		assertSame(main.mStore.fetchBitmap(R.drawable.main_next), shown(main.mNextImageView));
		// Cleared so that the wait below cannot be met by the earlier PLAYING 1.
		host.broadcasts.clear();
		// Without the star, next steps from song 3, the last, back to song 1 and counts a skip on
		// song 3.
		tap(R.array.main_next_bounds);
		assertTrue(host.awaitBroadcast("PLAYING 1"));
		assertEquals(1, dbSong(3).skipCount());
		assertTrue(DialASong2.isPlaying());
	}

	@Test
	public void job6NewSongShowsTheStar() throws Exception {
		server.song(1, "First Song", 1000, null, 1000);
		launchLoaded("NEW_SONG_AVAILABLE");
		// The next button shows the store's star bitmap once a new song is announced.
		assertSame(main.mStore.fetchBitmap(R.drawable.main_star), shown(main.mNextImageView));
	}

	@Test
	public void job7GetOpensPurchaseLinkOrStoreSearch() throws Exception {
		// Song 1 is stored as "Stored 1", played once and without a purchase link. The store
		// search built from its title shows that the playlist did not replace the stored title.
		store(1, 1000, null, 1);
		server.song(1, "First Song", 1000, null, 1000).song(2, "Second Song", 2000, "https://example.com/buy/2", 1000);
		launchLoaded("NEW_SONG_AVAILABLE");
		tap(R.array.main_get_bounds);
		assertTrue(nextActivity().getDataString().startsWith("https://play.google.com/store/search?q=Stored+1+"));
		// Next jumps to the new song 2, whose purchase link the get button then opens as a view
		// intent.
		tap(R.array.main_next_bounds);
		tap(R.array.main_get_bounds);
		Intent get = nextActivity();
		assertEquals(Intent.ACTION_VIEW, get.getAction());
		assertEquals("https://example.com/buy/2", get.getDataString());
	}

	@Test
	public void job8LinksScreenOpensEachLink() throws Exception {
		// The links screen needs no playlist, so nothing is awaited.
		launch();
		tap(R.array.main_url_bounds);
		Intent links = nextActivity();
		assertEquals(LinksActivity.class.getName(), links.getComponent().getClassName());
		// The started intent is only recorded, so the test builds LinksActivity from it by hand.
		LinksActivity a = Robolectric.buildActivity(LinksActivity.class, links).setup().get();
		// The background image is the first child of the screen's root layout and takes the
		// touches.
		ImageView bg = (ImageView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		int[] bounds = {R.array.url_twitter_bounds, R.array.url_facebook_bounds, R.array.url_google_bounds, R.array.url_blog_bounds};
		int[] uris = {R.string.twitter_uri, R.string.facebook_uri, R.string.google_uri, R.string.blog_uri};
		for (int i = 0; i < bounds.length; i++) {
			Host.tap(bg, a.mHelper, bounds[i]);
			assertEquals(a.getString(uris[i]), nextActivity().getDataString());
		}
		// Podcast first asks through a dialog. The positive button searches the market for
		// podcasts, and the neutral one opens the podcast URI.
		Host.tap(bg, a.mHelper, R.array.url_podcast_bounds);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.podcast_improbable), lastDialogMessage());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://search?q=podcast", nextActivity().getDataString());
		click(ask, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(a.getString(R.string.podcast_uri), nextActivity().getDataString());
		// With activity checks on and nothing able to open the URI, the neutral button is pressed
		// once more, and nothing is asserted about what it starts.
		shadowOf(host.app).checkActivities(true);
		click(ask, DialogInterface.BUTTON_NEUTRAL);
		shadowOf(host.app).checkActivities(false);
		ResolveInfo reader = new ResolveInfo();
		reader.activityInfo = new android.content.pm.ActivityInfo();
		reader.activityInfo.packageName = "org.example.podcasts";
		reader.activityInfo.name = "Reader";
		// Once an activity resolves for the podcast URI, a tap opens that URI directly.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse(a.getString(R.string.podcast_uri))), reader);
		Host.tap(bg, a.mHelper, R.array.url_podcast_bounds);
		assertEquals(a.getString(R.string.podcast_uri), nextActivity().getDataString());

		Host.tap(bg, a.mHelper, R.array.url_email_bounds);
		Intent mail = nextActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(a.getString(R.string.email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// With checks on and no mail app, the email tap shows the email error message instead of
		// starting an activity.
		shadowOf(host.app).checkActivities(true);
		Host.tap(bg, a.mHelper, R.array.url_email_bounds);
		assertEquals(a.getString(R.string.email_error), lastDialogMessage());

		assertSettingsMenu(a);
		Host.tap(bg, a.mHelper, R.array.url_arrow_bounds);
		assertTrue(a.isFinishing());
	}

	@Test
	public void job9QuestionMarkPausesThenOpensSite() throws Exception {
		server.song(1, "First Song", 1000, null, 1000);
		// Waits for PREPARED so that the tap plays at once rather than downloading first.
		launchLoaded("PREPARED");
		tap(R.array.main_play_bounds);
		assertTrue(DialASong2.isPlaying());
		// The question mark pauses playback, hides the tape and opens the site.
		tap(R.array.main_qmark_bounds);
		assertFalse(DialASong2.isPlaying());
		assertEquals(View.INVISIBLE, main.mTapeImageView.getVisibility());
		assertEquals(main.getString(R.string.dialasong_uri), nextActivity().getDataString());
	}

	@Test
	public void job10OfflineUsesOnlyDownloadedSongsOrAsksForConnection() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the screen asks for a connection, and its neutral button finishes
		// the activity.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.connection_required), lastDialogMessage());
		click(ad, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(main.isFinishing());
		// The first screen is torn down before the second launch, which finds songs in the
		// database.
		screen.pause().stop().destroy();
		host.pump();

		// Offline, only songs 1 and 3 have files. No SongManager runs, and play gives song 3.
		store(1, 1000, "song1.mp3", 0);
		store(2, 2000, null, 0);
		store(3, 3000, "song3.mp3", 0);
		launch();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(host.service(SongManager.class));
		tap(R.array.main_play_bounds);
		assertTrue(host.awaitBroadcast("PLAYING 3"));
		assertTrue(DialASong2.isPlaying());
	}

	@Test
	public void job11PlaysOnAndFollowsAudioFocus() throws Exception {
		server.song(1, "First Song", 1000, null, 1000).song(2, "Second Song", 2000, null, 1000);
		launchLoaded("DOWNLOAD_COMPLETE 2");
		tap(R.array.main_play_bounds);
		assertTrue(host.awaitBroadcast("PLAYING 1"));
		// Moves the main looper clock 100 ms past the 2000 ms song length, so the first player
		// completes and the next song starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.SONG_MS + 100));
		assertTrue(host.awaitBroadcast("PLAYING 2"));
		assertTrue(DialASong2.isPlaying());

		// A transient loss pauses, and the gain that follows resumes play.
		loseFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(DialASong2.isPlaying());
		assertTrue(host.broadcasts.contains("PAUSED"));
		loseFocus(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(DialASong2.isPlaying());
		loseFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// Ducking lowers the first player's volume to 0.1 and keeps it playing.
		ShadowMediaPlayer player = shadowOf(host.players.get(0));
		assertEquals(0.1f, player.getLeftVolume(), 0.001f);
		assertTrue(DialASong2.isPlaying());
		// A full loss aborts everything: the screen finishes and the player instance is gone.
		loseFocus(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(host.broadcasts.contains("ABORT"));
		assertTrue(main.isFinishing());
		assertNull(DialASong2.instance());
	}

	@Test
	public void job11OneSongPlaysAgainWhenItEnds() throws Exception {
		server.song(1, "First Song", 1000, null, 1000);
		launchLoaded("DOWNLOAD_COMPLETE 1");
		tap(R.array.main_play_bounds);
		assertTrue(host.awaitBroadcast("PLAYING 1"));
		// A device's player refuses a call made in the wrong state; here that fails the test.
		shadowOf(host.players.get(0)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		// With only one song, its completion must start it again on the same player without an
		// invalid state call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.SONG_MS + 100));
		host.pump();
		assertTrue(DialASong2.isPlaying());
	}

	@Test
	public void job12ExitOnLoadingDialogAbortsEverything() throws Exception {
		// The slow download keeps the loading dialog up long enough for its negative button to be
		// pressed.
		server.chunkDelay = 20;
		server.song(1, "First Song", 1000, null, 400000);
		launch();
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		click(loading, DialogInterface.BUTTON_NEGATIVE);
		host.pump();
		assertTrue(host.broadcasts.contains("ABORT"));
		assertTrue(main.isFinishing());
		// Empty only if every service was stopped by the app or stopped itself, as Host's pump
		// checks.
		assertTrue(host.services.isEmpty());
		assertNull(DialASong2.instance());
	}

	@Test
	public void job13QuestionMarkMovieLoopsUntilBackArrow() {
		// Built directly, so no services run. Host is fresh for each test, so the movie is the
		// first player it has seen.
		ActivityController<QMarkActivity> c = Robolectric.buildActivity(QMarkActivity.class).setup();
		c.windowFocusChanged(true);
		QMarkActivity q = c.get();
		ShadowMediaPlayer movie = shadowOf(host.players.get(0));
		assertEquals(ShadowMediaPlayer.State.STARTED, movie.getState());
		assertTrue(host.players.get(0).isLooping());
		assertSettingsMenu(q);
		View arrow = q.findViewById(R.id.qmarkArrowImageView);
		View video = q.findViewById(R.id.qMarkVideoView);
		// The arrow's touch bounds are scaled to the video's size and must fit inside the arrow
		// view.
		RectF r = new ButtonHelper(q, video.getWidth(), video.getHeight()).buttonBounds(R.array.url_arrow_bounds);
		assertTrue(r.right <= arrow.getWidth() && r.bottom <= arrow.getHeight());
		Host.tap(arrow, r.centerX(), r.centerY());
		assertTrue(q.isFinishing());
	}

	@Test
	public void job14LeavingStopsServicesUnlessPlayingAndNotificationReopens() throws Exception {
		server.song(1, "First Song", 1000, null, 1000);
		launchLoaded("PREPARED");
		// Leaving while nothing plays must stop both services.
		screen.pause().stop().destroy();
		host.pump();
		assertTrue(host.services.isEmpty());

		// Cleared so that the second launch waits for a fresh PREPARED.
		host.broadcasts.clear();
		launchLoaded("PREPARED");
		tap(R.array.main_play_bounds);
		screen.pause().stop().destroy();
		host.pump();
		// Leaving while playing keeps both services running, and the foreground notification's
		// intent reopens MainActivity.
		assertTrue(DialASong2.isPlaying());
		assertNotNull(host.service(SongManager.class));
		shadowOf(host.service(DialASong2.class)).getLastForegroundNotification().contentIntent.send();
		assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
	}
}
