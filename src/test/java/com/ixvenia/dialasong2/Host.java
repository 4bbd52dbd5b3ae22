package com.ixvenia.dialasong2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the Android host's part for the app under Robolectric: creates each service the app starts,
 * hands it every later intent, destroys it on stopService or stopSelf, and stands in for the audio
 * device. Keeps the app's broadcasts, as "ACTION" or "ACTION songId", in the order they came.
 */
class Host {
	/**
	 * Every player reports this duration. Tests advance the main looper past it to end a song.
	 */
	static final int SONG_MS = 2000;

	final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	final Map<String, ServiceController<Service>> services = new LinkedHashMap<String, ServiceController<Service>>();
	final Application app = RuntimeEnvironment.getApplication();
	private int startId;

	Host() {
		// Every source gets a 2000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
		// Players are kept in creation order, so players.get(0) is the first one made in the test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {DialASong2.ACTION_PLIST_LOADED, DialASong2.ACTION_DOWNLOAD,
				DialASong2.ACTION_DOWNLOAD_COMPLETE, DialASong2.ACTION_PLAYING, DialASong2.ACTION_PAUSED,
				DialASong2.ACTION_PREPARED, DialASong2.ACTION_NEW_SONG_AVAILABLE, DialASong2.ACTION_ABORT}) {
			filter.addAction(action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				// -1 means the broadcast carries no song id, and it is kept as the bare action. An
				// action ending ".PLAYING" with id 2 is kept as "PLAYING 2".
				int id = i.getIntExtra(DialASong2.EXTRA_SONG_ID, -1);
				String action = i.getAction();
				broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (id < 0 ? "" : " " + id));
			}
		}, filter);
	}

	/** Starts MainActivity as the launcher does, gives it the window focus and runs the services it asks for. */
	ActivityController<MainActivity> launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		controller.windowFocusChanged(true);
		pump();
		return controller;
	}

	@SuppressWarnings("unchecked")
	void pump() {
		idle();
		// Each start is followed by an idle, so a start that the idled work asks for is handled in
		// the same pump.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
			String name = i.getComponent().getClassName();
			ServiceController<Service> service = services.get(name);
			// Only the first intent for a class creates the service. Later intents reach the
			// running instance, as on a device.
			if (service == null) {
				try {
					service = Robolectric.buildService((Class<Service>) Class.forName(name), i).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, service);
			}
			// The start id grows across all services and never repeats.
			service.withIntent(i).startCommand(0, ++startId);
		}
		// Stops are handled after the starts, so a start and a stop in the same pump leave the
		// service destroyed.
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
			stop(i.getComponent().getClassName());
		}
		// The keys are copied because stop removes entries from the map.
		for (String name : new ArrayList<String>(services.keySet())) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				stop(name);
			}
		}
		idle();
	}

	<T> T service(Class<T> cls) {
		// Null once the service has been destroyed, or before it was ever started.
		return services.containsKey(cls.getName()) ? cls.cast(services.get(cls.getName()).get()) : null;
	}

	/** Pumps until the condition holds, at most ms milliseconds. */
	boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// Pumps once before the first check, so work already queued counts. The 10 ms sleep gives
		// the server and download threads time to run.
		for (pump(); !condition.getAsBoolean(); pump()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	boolean awaitBroadcast(String broadcast) throws InterruptedException {
		// A test fails if the broadcast has not come within 10 seconds.
		return await(() -> broadcasts.contains(broadcast), 10000);
	}

	void shutdown() {
		for (String name : new ArrayList<String>(services.keySet())) {
			stop(name);
		}
	}

	private void stop(String name) {
		// Removing first makes a second stop of the same name do nothing.
		ServiceController<Service> service = services.remove(name);
		if (service != null) {
			service.destroy();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A finger put down and lifted at x, y of the view. */
	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** A tap in the middle of a button's touch area on the background that takes the touches. */
	static void tap(View background, ButtonHelper helper, int boundsId) {
		RectF r = helper.buttonBounds(boundsId, 0f);
		tap(background, r.centerX(), r.centerY());
	}

	/**
	 * The song server's part on localhost:8642, where R.string.playlist points: checks the Basic
	 * credentials (the app's unless set), serves a plist of the songs (id, title, activate-after, purchase link or null,
	 * file size) or the body set in playlist, and a file of the song's size (1000 bytes for a song
	 * not listed) filled with its id, sent in 8 KiB chunks chunkDelay ms apart.
	 */
	static class Server {
		final List<Object[]> songs = Collections.synchronizedList(new ArrayList<Object[]>());
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		volatile String playlist;
		volatile String credentials = "listener:sing4me";
		volatile int chunkDelay;
		private final HttpServer mHttp;
		private final ExecutorService mThreads = Executors.newCachedThreadPool();

		/**
		 * shutdownNow interrupts a handler sleeping between chunks, so a download in progress is
		 * cut off.
		 */
		void stop() {
			mHttp.stop(0);
			mThreads.shutdownNow();
		}

		Server() throws IOException {
			// Fixed port: each test must stop its server before the next one binds.
			mHttp = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
			mHttp.setExecutor(mThreads);
			mHttp.createContext("/", ex -> {
				String path = ex.getRequestURI().getPath();
				requests.add(ex.getRequestURI().toString());
				// Read per request, so a test can change the credentials after the server has
				// started.
				String auth = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
				byte[] body = null;
				if (auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					if (path.equals("/playlist")) {
						body = (playlist != null ? playlist : plist()).getBytes(StandardCharsets.UTF_8);
					}
					if (path.startsWith("/songs/song")) {
						// For "/songs/song12.mp3", skipping the 11 characters of "/songs/song" and
						// the 4 of ".mp3" leaves "12".
						int id = Integer.parseInt(path.substring(11, path.length() - 4));
						body = new byte[1000];
						for (Object[] song : songs.toArray(new Object[0][])) {
							// The last listed entry with this id sets the size. song[0] is a boxed
							// Integer, so equals matches the boxed id.
							body = song[0].equals(id) ? new byte[(Integer) song[4]] : body;
						}
						// Every byte holds the id, so song 7 reads back as bytes of 7.
						Arrays.fill(body, (byte) id);
					}
				}
				// Chunked, so that a reply cut off midway reads as a failure, as it does on a device.
				ex.sendResponseHeaders(body == null ? 401 : 200, body == null ? -1 : 0);
				try (OutputStream out = ex.getResponseBody()) {
					// A 70000 byte song goes out as 8 full chunks and a last one of 4464 bytes.
					for (int at = 0; body != null && at < body.length; at += 8192) {
						out.write(body, at, Math.min(8192, body.length - at));
						out.flush();
						// The delay also follows the last chunk. 400000 bytes at 20 ms takes 49
						// chunks, at least 980 ms.
						Thread.sleep(chunkDelay);
					}
				} catch (IOException | InterruptedException e) {
					// the app went away mid-download
				}
			});
			mHttp.start();
		}

		Server song(int id, String title, long start, String link, int size) {
			// The field order is read by plist and the handler: id and size as Integer, start as
			// long, link as String or null.
			songs.add(new Object[] {id, title, start, link, size});
			return this;
		}

		String plist() {
			StringBuilder xml = new StringBuilder("<plist version=\"1.0\"><dict><key>Songs</key><array>");
			// Iterates over a snapshot, so a song added from the test thread cannot break the
			// loop.
			for (Object[] s : songs.toArray(new Object[0][])) {
				xml.append("<dict><key>SongID</key><integer>").append(s[0]).append("</integer>")
						.append("<key>SongTitle</key><string>").append(s[1]).append("</string>")
						.append("<key>ActivateAfterUnixTime</key><integer>").append(s[2]).append("</integer>")
						.append(s[3] == null ? "" : "<key>GooglePlayLink</key><string>" + s[3] + "</string>")
						.append("<key>RemoteSongLocation</key><string>http://localhost:8642/songs/song")
						.append(s[0]).append(".mp3</string></dict>");
			}
			return xml.append("</array></dict></plist>").toString();
		}
	}
}
