/*
 * Checks, one piece at a time, the rules the jobs rest on. These are press art and ButtonHelper
 * scaling, playlist parsing, SongDB's rows and counters, SongManager's start handling, the
 * player's next song choice and BasicAuthConnector. Apart from the press test, each test calls the
 * class directly or starts one service by intent and pumps Host, with the test server as the song
 * source.
 */
package com.ixvenia.dialasong2;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: button art, scaling, the playlist, the database, the player's choice, the connector. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private static final String PLAYLIST = "http://localhost:8642/playlist";
	/**
	 * A record with an extra Mood key and a start time given as a string, which the parser still
	 * reads as 77.
	 */
	private static final String SONG = "<dict><key>SongID</key><integer>4</integer><key>SongTitle</key><string>Kept</string>"
			+ "<key>Mood</key><string>calm</string><key>ActivateAfterUnixTime</key><string>77</string>"
			+ "<key>RemoteSongLocation</key><string>http://localhost:8642/songs/song4.mp3</string></dict>";
	private Host host;
	private Host.Server server;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		server = new Host.Server();
	}

	@After
	public void tearDown() {
		host.shutdown();
		server.stop();
	}

	/** Each button shows its press art, at its own size, while pressed, and its own art again once released. */
	private static void pressEach(View bg, ButtonHelper helper, BitmapStore store, ImageView[] buttons, int[][] ids) {
		for (int i = 0; i < buttons.length; i++) {
			// Touches down at the centre of the button's touch area and releases at 1, 1 rather
			// than on the button.
			RectF r = helper.buttonBounds(ids[i][0], 0f);
			Host.touch(bg, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
			BitmapDrawable pressed = (BitmapDrawable) buttons[i].getDrawable();
			assertSame(store.fetchBitmap(ids[i][1]), pressed.getBitmap());
			assertEquals(buttons[i].getLayoutParams().width, pressed.getBitmap().getWidth());
			Host.touch(bg, MotionEvent.ACTION_UP, 1, 1);
			assertSame(store.fetchBitmap(ids[i][2]), ((BitmapDrawable) buttons[i].getDrawable()).getBitmap());
		}
	}

	@Test
	public void pressSwapsEachButtonToItsPressArtAndBack() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		pressEach(m.mBGImageView, m.mHelper, m.mStore,
				new ImageView[] {m.mNextImageView, m.mGetImageView, m.mPlayImageView, m.mURLImageView, m.mQImageView},
				new int[][] {{R.array.main_next_bounds, R.drawable.main_next_press, R.drawable.main_next},
						{R.array.main_get_bounds, R.drawable.main_get_press, R.drawable.main_get},
						{R.array.main_play_bounds, R.drawable.main_play_press, R.drawable.main_play},
						{R.array.main_url_bounds, R.drawable.main_url_press, R.drawable.main_url},
						{R.array.main_qmark_bounds, R.drawable.main_qmark_press, R.drawable.main_qmark}});
		// The links screen's layout holds the background at child 0 and the seven buttons at
		// children 1 to 7, in the order of the ids table.
		LinksActivity l = Robolectric.buildActivity(LinksActivity.class).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) l.findViewById(android.R.id.content)).getChildAt(0);
		ImageView[] buttons = new ImageView[7];
		for (int i = 0; i < 7; i++) {
			buttons[i] = (ImageView) layout.getChildAt(i + 1);
		}
		pressEach(layout.getChildAt(0), l.mHelper, l.mStore, buttons,
				new int[][] {{R.array.url_twitter_bounds, R.drawable.url_twitter_press, R.drawable.url_twitter},
						{R.array.url_facebook_bounds, R.drawable.url_facebook_press, R.drawable.url_facebook},
						{R.array.url_podcast_bounds, R.drawable.url_podcast_press, R.drawable.url_podcast},
						{R.array.url_google_bounds, R.drawable.url_google_press, R.drawable.url_google},
						{R.array.url_blog_bounds, R.drawable.url_blog_press, R.drawable.url_blog},
						{R.array.url_email_bounds, R.drawable.url_email_press, R.drawable.url_email},
						{R.array.url_arrow_bounds, R.drawable.url_arrow_press, R.drawable.url_arrow}});
	}

	@Test
	public void buttonHelperScalesByHeightAndCentres() {
		// At scale 2 the 320 pixel background is 640 wide; centred on a 100 pixel screen it starts at -270.
		RectF play = new ButtonHelper(host.app, 100, 960).buttonBounds(R.array.main_play_image_bounds);
		// The expected rectangle is the play art's bounds doubled and moved left by 270.
		assertEquals(new RectF(-50, 420, 150, 620), play);
	}

	@Test
	public void parserTakesSongRecordsFromTheArrayUnderTheRoot() {
		// The second record has no RemoteSongLocation, so only song 4 comes back.
		server.playlist = "<plist><dict><key>Songs</key><array>" + SONG
				+ "<dict><key>SongID</key><integer>5</integer><key>SongTitle</key><string>No stream</string></dict>"
				+ "</array></dict></plist>";
		List<Song> songs = new PlayListParser(PLAYLIST, "listener", "sing4me").Parse();
		assertEquals(1, songs.size());
		assertEquals(4, songs.get(0).ID());
		assertEquals("Kept", songs.get(0).name());
		assertEquals(77, songs.get(0).startTime());
		assertEquals("http://localhost:8642/songs/song4.mp3", songs.get(0).stream());
	}

	@Test
	public void playlistWithNoSongsOrRefusedStoresNothing() throws Exception {
		// A root other than plist gives null, and so does an empty Songs array.
		server.playlist = "<songs>" + SONG + "</songs>";
		assertNull(new PlayListParser(PLAYLIST, "listener", "sing4me").Parse());
		server.playlist = "<plist><dict><key>Songs</key><array></array></dict></plist>";
		assertNull(new PlayListParser(PLAYLIST, "listener", "sing4me").Parse());
		server.playlist = "<plist>" + SONG + "</plist>";
		// With other credentials the server replies 401. SongManager must then store nothing and
		// broadcast no PLIST_LOADED.
		server.credentials = "listener:other";
		// The device id is created first, as a launch would do, because the playlist request
		// carries it.
		SongDB.generateUuid(host.app);
		host.app.startService(new Intent(host.app, SongManager.class));
		assertTrue(host.await(() -> !server.requests.isEmpty(), 5000));
		// The condition is never true, so this just pumps for 300 ms to give the manager time to
		// store anything it would.
		host.await(() -> false, 300);
		assertTrue(new SongDB(host.app).getSongs().isEmpty());
		assertFalse(host.broadcasts.contains("PLIST_LOADED"));
	}

	@Test
	public void songDbKeepsOneRowASongInStartOrderWithFilesCountersAndDeviceId() throws Exception {
		SongDB db = new SongDB(host.app);
		// No device id exists until one is generated, and a second generate keeps the first id.
		assertNull(SongDB.uuid(host.app));
		SongDB.generateUuid(host.app);
		String id = SongDB.uuid(host.app);
		SongDB.generateUuid(host.app);
		assertEquals(id, SongDB.uuid(host.app));

		// Song 2 is stored before song 1, yet getSongs returns song 1 first, in start order.
		JobsTest.store(2, 200, null, 0);
		JobsTest.store(1, 100, null, 0);
		Song again = new Song();
		again.setID("1");
		// A second row for an existing id is refused.
		assertFalse(db.addSong(again));
		assertFalse(db.hasLocal());
		// setLocal returns false for an id with no row.
		assertFalse(db.setLocal(9, "song9.mp3"));
		assertTrue(db.setLocal(2, "song2.mp3"));
		assertTrue(db.hasLocal());
		assertNull(db.getLocal(1));
		SongDB.setPlayCount(1, 3, host.app);
		SongDB.setSkipCount(1, 2, host.app);
		List<Song> songs = db.getSongs();
		assertEquals(1, songs.get(0).ID());
		assertEquals(3, songs.get(0).playCount());
		assertEquals(2, songs.get(0).skipCount());
		assertEquals("song2.mp3", songs.get(1).getLocalFile());
		assertEquals("Stored 1", db.getSong(1).name());
		assertEquals(2, db.getSong(1).skipCount());
		assertNull(db.getSong(9));
		db.deleteSong(2);
		assertEquals(1, db.getSongs().size());
	}

	@Test
	public void songManagerTakesStartsWithNoWorkAndFetchesAnIdleRequestOnce() throws Exception {
		// Collects any exception thrown on the manager's background threads. The old handler is
		// put back in finally.
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			SongDB.generateUuid(host.app);
			// An unknown action starts no processing thread, and the service still stops.
			host.app.startService(new Intent("com.ixvenia.dialasong2.UNKNOWN", null, host.app, SongManager.class));
			host.pump();
			host.shutdown();
			// A download with no song starts a thread that finds nothing to do; a song asked for
			// while nothing downloads is fetched once, not pre-empted.
			JobsTest.store(5, 100, null, 0);
			// With no song id, the processing thread must find no work and end; the wait watches
			// for its name to disappear.
			host.app.startService(new Intent(DialASong2.ACTION_DOWNLOAD, null, host.app, SongManager.class));
			assertTrue(host.await(() -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getName().equals("Command Processing Thread")), 5000));
			host.app.startService(new Intent(DialASong2.ACTION_DOWNLOAD, null, host.app, SongManager.class)
					.putExtra(DialASong2.EXTRA_SONG_ID, 5));
			assertTrue(host.awaitBroadcast("DOWNLOAD_COMPLETE 5"));
			// A single request shows that song 5 was fetched once.
			assertEquals(1, server.requests.size());
			assertTrue(crashes.isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/**
	 * Clears the broadcasts, asks the player for the next song, with or without the star, and
	 * returns the first DOWNLOAD_COMPLETE broadcast that follows, which names the chosen song.
	 * Returns null if none comes.
	 */
	private String next(boolean newSong) {
		host.broadcasts.clear();
		host.app.startService(new Intent(DialASong2.ACTION_NEXT, null, host.app, DialASong2.class)
				.putExtra(DialASong2.EXTRA_NEW, newSong));
		host.pump();
		for (String b : new ArrayList<String>(host.broadcasts)) {
			if (b.startsWith("DOWNLOAD_COMPLETE")) {
				return b;
			}
		}
		return null;
	}

	@Test
	public void playerStepsToTimelySongsWithALapAndStarJumpsToEarliestUnplayed() throws Exception {
		JobsTest.store(1, 100, "song1.mp3", 1);
		JobsTest.store(2, 200, "song2.mp3", 0);
		// Song 1 has one play, song 2 none, and song 3 starts far later than both.
		JobsTest.store(3, 4102444800L, "song3.mp3", 0);
		host.app.startService(new Intent(host.app, DialASong2.class));
		host.pump();
		// Sent by hand in place of SongManager, so the player loads the stored songs.
		host.app.sendBroadcast(new Intent(DialASong2.ACTION_PLIST_LOADED));
		// The first next gives song 2. The second passes over song 3 and laps to song 1. With the
		// star, next goes to song 2, the earliest with no plays.
		assertEquals("DOWNLOAD_COMPLETE 2", next(false));
		assertEquals("DOWNLOAD_COMPLETE 1", next(false));
		assertEquals("DOWNLOAD_COMPLETE 2", next(true));
	}

	@Test
	public void connectorSendsBasicCredentialsAndGivesNullOnFailure() throws Exception {
		// Song 7 is not listed, so the server sends 1000 bytes each set to 7.
		try (InputStream in = BasicAuthConnector.connect("listener", "sing4me", "http://localhost:8642/songs/song7.mp3")) {
			byte[] body = in.readAllBytes();
			assertEquals(1000, body.length);
			assertEquals(7, body[999]);
		}
		// A refused password, a malformed URL and a closed port each give null rather than an
		// exception.
		assertNull(BasicAuthConnector.connect("listener", "wrong", "http://localhost:8642/songs/song7.mp3"));
		assertNull(BasicAuthConnector.connect("listener", "sing4me", "no url"));
		assertNull(BasicAuthConnector.connect("listener", "sing4me", "http://localhost:1/playlist"));
	}
}
