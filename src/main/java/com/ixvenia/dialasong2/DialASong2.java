/*
 * A background music service that plays a list of songs through one MediaPlayer, driven by action
 * intents and by broadcasts. A start with no action resets the offline mode and, when offline,
 * loads the list from SongDB; PLAY, NEXT and GET then toggle playback, move through the list, or
 * open a purchase page. Playing a song goes through playSong, which either announces
 * DOWNLOAD_COMPLETE for an existing local file or asks SongManager for the file. The receiver
 * mBroadcast then loads the file for the song at mSongIdx into the player and starts it. mSongs,
 * mSongIdx and currentFilename are the state shared by these steps, and a NewSongNotifier thread
 * waits on the earliest unplayed song and then broadcasts NEW_SONG_AVAILABLE.
 */
package com.ixvenia.dialasong2;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * The service is its own listener for player preparation, completion and errors and for audio
 * focus changes, so every callback acts on the single mPlayer created in onCreate.
 */
public class DialASong2 
	extends Service                                 
	implements MediaPlayer.OnPreparedListener,		
			   AudioManager.OnAudioFocusChangeListener, 
			   MediaPlayer.OnErrorListener, 
			   MediaPlayer.OnCompletionListener
{
	/**
	 * These action and extra names travel in intents between components; intent filters compare
	 * them exactly, so each must match the string the other side uses.
	 */
	public static final String ACTION_PLIST_LOADED = 
			"com.ixvenia.dialasong2" + ".PLIST_LOADED";	
	public static final String ACTION_DOWNLOAD = 
			"com.ixvenia.dialasong2" + ".DOWNLOAD";
	public static final String ACTION_DOWNLOAD_COMPLETE =
			"com.ixvenia.dialasong2" + ".DOWNLOAD_COMPLETE";
	public static final String ACTION_PLAYING = 
			"com.ixvenia.dialasong2" + ".PLAYING";
	public static final String ACTION_PLAY = 
			"com.ixvenia.dialasong2" + ".PLAY";
	public static final String ACTION_PAUSED = 
			"com.ixvenia.dialsong2" + ".PAUSED";
	public static final String ACTION_NEXT = 
			"com.ixvenia.dialasong2" + ".NEXT";
	public static final String ACTION_GET = 
			"com.ixvenia.dialasing2" + ".GET";
	public static final String ACTION_PREPARED = 
			"com.ixvenia.dialasong2" + ".PREPARED";
	public static final String ACTION_NEW_SONG_AVAILABLE =
			"com.ixvenia.dialasong2" + ".NEW_SONG_AVAILABLE";
	
	public static final String ACTION_HIDE_SONG_TITLE = 
			"com.ixvenia.dialasong2" + ".HIDE_SONG_TITLE";
	public static final String ACTION_ABORT = 
			"com.ixvenia.dialasong2" + ".ABORT";	
	public static final String EXTRA_SONG_ID = 
			"com.ixvenia.dialasong2" + ".SONG_ID";
	public static final String EXTRA_NEW = 
			"com.ixvenia.dialasong2" + ".NEW";
	public static final String EXTRA_OFFLINE = 
			"com.ixvenia.dialasong2" + ".OFFLINE";
	public static final String EXTRA_SUPPRESS_PLAYBACK = 
			"com.ixvenia.dialasong2" + ".SUPRESS_PLAYBACK";

	/**
	 * Set on each start without an action; when true, advanceToNextSong only stops on songs that
	 * already have a local file.
	 */
	private boolean isOffline = false;
	private MediaPlayer mPlayer = null;
	/**
	 * Filled from SongDB on an offline start or on PLIST_LOADED; the handlers and the receiver
	 * index it with mSongIdx and expect it to be loaded.
	 */
	List<Song> mSongs = null;	
	/**
	 * Index of the song being played or fetched; DOWNLOAD_COMPLETE for any other song ID is
	 * ignored.
	 */
	private int mSongIdx = 0;
	/**
	 * File currently loaded into mPlayer. Empty means nothing is loaded, which PLAY takes as a cue
	 * to pick a song first, and the receiver compares it to decide whether the player must be
	 * reset and reloaded.
	 */
	private String currentFilename = "";
	
	private NewSongNotifier newSongNotifier;
	private Thread newSongNotifierThread;

	/**
	 * Set in onCreate and cleared in onDestroy so the static accessors see the running service, or
	 * null when there is none.
	 */
	private static DialASong2 mDialASong;
	
	public static DialASong2 instance() {
		return mDialASong;
	}
	
	/**
	 * Reports false rather than failing when no service instance exists.
	 */
	public static boolean isPlaying() {
		if (mDialASong == null)
			return false;
		
		return (mDialASong.mPlayer.isPlaying());
	}
	
	@Override
	public void onCreate() {
		
		mDialASong = this;
		
		// Wake mode keeps the CPU running during playback with the screen off, which needs the
		// WAKE_LOCK permission.
		mPlayer = new MediaPlayer();		
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);		
		mPlayer.setWakeMode(getApplicationContext(),
					PowerManager.PARTIAL_WAKE_LOCK);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnErrorListener(this);
		
		// Only these two broadcasts reach mBroadcast; it stays registered until onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction(DialASong2.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DialASong2.ACTION_PLIST_LOADED);
		registerReceiver(mBroadcast, filter);	
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A null intent, as on a sticky restart, or one without an action counts as a fresh start.
	 * Returning START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = null;		
		if (intent != null) {
			action = intent.getAction();
		}

		if (action == null) {
			// Reset first so a start without the extra goes back to online mode.
			this.isOffline = false;
			if (intent != null) {
				this.isOffline = intent.getBooleanExtra(
						DialASong2.EXTRA_OFFLINE, false); 
			}
			
			// Online, the list is not read here; it arrives later through PLIST_LOADED.
			if (isOffline) {			
				SongDB db = new SongDB(this);
				mSongs = db.getSongs();
				if (mSongs == null) {
					Log.e("DialASong2::onStartCommand", 
							"Unable to load songs. Aborting everything");
					sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
				}
			}
		} 
		else {
			Log.i("DialASong2::onStartCommand", "RECEIVED INTENT " + action);
			
			if ( action.equals(DialASong2.ACTION_PLAY) ) {				
				if (mPlayer.isPlaying()) {
					Log.i("DialASong2::onStartCommand", "PAUSING");
					// The player is paused only when focus is given up; otherwise nothing changes
					// and no PAUSED broadcast goes out.
					if (releaseFocus()) {
						mPlayer.pause();
						stopForeground(true);
						sendBroadcast(new Intent(ACTION_PAUSED));
					}
				}
				else {					
					if (getFocus() == false) {
						Log.i("DialASong2::onStartCommand", 
								"Unable to get audio focus");
						sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
					}
					else if (currentFilename.isEmpty()) {
						// Nothing is loaded yet, so a song is chosen and fetched; playback itself
						// starts later in the receiver once the file is ready.
						advanceToNextSong();
						if (! playSong(mSongs.get(mSongIdx))) {
							Log.i("DialASong2::onStartCommand", 
									"Unable to play song");
							sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
						}
					}
					else {
						// A file is already loaded and prepared, so playback resumes from where it
						// paused.
						mPlayer.start();
						Intent reply = new Intent(DialASong2.ACTION_PLAYING);
						reply.putExtra(
								DialASong2.EXTRA_SONG_ID, 
								mSongs.get(mSongIdx).ID());
						sendBroadcast(reply);
						startForegroundNotification();
					}
				}
				
			} else if (action.equals(DialASong2.ACTION_NEXT)) {
				// Skipping a song that is audibly playing counts as a skip for it; skipping while
				// paused does not.
				if (mPlayer.isPlaying()) {
					mSongs.get(mSongIdx).incrementSkipCount(this);
				}
				
				// With EXTRA_NEW the earliest available unplayed song is preferred, falling back
				// to the ordinary next song when there is none.
				if (intent.getBooleanExtra(DialASong2.EXTRA_NEW, false)) {
					if (! advanceToNewSong()) {
						if (! advanceToNextSong()) {
							Log.e("DialASong2::onStartCommand", 
									"Unable to advance to new song");
							sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
						}
					}
				}
				else {
					if (! advanceToNextSong()) {
						Log.e("DialASong2::onStartCommand", 
								"Unable to advance to next song");
						sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
					}
				}
				
				// Read before playSong so NEXT keeps the current state: while paused the new song
				// is only loaded (suppress is true), while playing it starts.
				boolean suppress_playback = (mPlayer.isPlaying() == false);
				
				if (! playSong(mSongs.get(mSongIdx), suppress_playback)) {
					Log.e("DialASong2::onStartCommand", "Unable to play song "
							+ mSongs.get(mSongIdx).name());
					sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
				}
			
			} else if (action.equals(ACTION_GET)) {
				// Uses the song's stored purchase URI when present; otherwise builds a store
				// search from its name with spaces turned into plus signs, so "Some Song" becomes
				// "Some+Song".
				Song s = mSongs.get(mSongIdx);
				String uri = s.purchaseURI();
				if (uri == null) {
					uri = "https://play.google.com/store/search?q=";
					uri += s.name().replaceAll(" ", "+");
					uri += "+They+Might+Be+Giants&c=music&docType=4";
				}
				
			    Intent intent2 = new Intent(Intent.ACTION_VIEW);
			    intent2.setData(Uri.parse(uri));
			    // Needed because the activity is started from a service, which has no task of its
			    // own.
			    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    startActivity(intent2);
			}
		}

		return START_STICKY;
	}
	
	/**
	 * Asks for lasting focus on the music stream; true only when granted, after which
	 * onAudioFocusChange receives later changes.
	 */
	private boolean getFocus() {
		AudioManager audioManager 
			= (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				
		// Request audio focus for playback
		int result = audioManager.requestAudioFocus(
				this,
				// Use the music stream.
				AudioManager.STREAM_MUSIC,
				// Request permanent focus.
				AudioManager.AUDIOFOCUS_GAIN);

		return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
	}
	
	/**
	 * True when focus was abandoned; PLAY pauses only in that case.
	 */
	private boolean releaseFocus() {
		AudioManager audioManager 
			= (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				
		// Abandon audio focus when playback complete
		int result = audioManager.abandonAudioFocus(this);

		return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
	}

	/**
	 * Loads the song's local file into mPlayer and prepares it synchronously, so the player must
	 * be idle, as after reset, when this is called. The filename is recorded first, so
	 * currentFilename names the attempted file even when loading fails. Each failure logs,
	 * broadcasts ABORT and returns false.
	 */
	private boolean setStream(Song s) {
		currentFilename = s.getLocalFile();
		Log.i("DialASong2::setStream", "Local file is " + currentFilename);
		FileInputStream istream;
		try {
			// openFileInput reads from the app's private files directory, so the local file is a
			// bare name in that directory.
			istream = openFileInput(currentFilename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e("DialASong2::setStream", "Unable to open input stream");
			sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
			return false;
		}
		try {
			mPlayer.setDataSource(istream.getFD());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.e("DialASong2::setStream", e.getMessage());
			sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
			return false;
		} catch (SecurityException e) {
			e.printStackTrace();
			Log.e("DialASong2::setStream", e.getMessage());
			sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
			return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e("DialASong2::setStream", e.getMessage());
			sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("DialASong2::setStream", e.getMessage());
			sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
			return false;
		} finally {
			// The player keeps its own copy of the descriptor, so the file is closed on every path.
			try { istream.close(); } catch (IOException e) {}
		}
		try {
			mPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e("DialASong2::setStream", e.getMessage());
			sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("DialASong2::setStream", e.getMessage());
			sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
			return false;
		}
		return true;
	}
	
	/**
	 * Promotes the service to the foreground with a notification showing the current song's name;
	 * tapping it opens MainActivity. The fixed ID 1 means each call replaces the same
	 * notification. Always returns true.
	 */
	private boolean startForegroundNotification() {
		Song s = mSongs.get(mSongIdx);
		
		String app_name = this.getResources().getString(R.string.app_name);
		Intent notificationIntent = new Intent(getApplicationContext(),MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(app_name);
		builder.setContentText(s.name());
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		
		startForeground(1, notification);
		
		return true;
		
	}
	
	/**
	 * Fetches the song with playback not suppressed.
	 */
	private boolean playSong(Song s) {
		return playSong(s, false);
	}
	
	/**
	 * Starts delivery of the song rather than playback. With a local file it broadcasts
	 * DOWNLOAD_COMPLETE itself straight away; otherwise it broadcasts DOWNLOAD for the UI and
	 * starts SongManager with the song ID and suppress flag. In both cases the receiver finishes
	 * the work, and the return value is always true.
	 */
	private boolean playSong(Song s, boolean suppress_playback) {
		String local_file = s.getLocalFile();
		if ((local_file != null) && (local_file.length() > 0)) {
			Log.i("DialASong2::playSong", "Local file already exists.");
			Intent bcIntent = new Intent(DialASong2.ACTION_DOWNLOAD_COMPLETE);
			bcIntent.putExtra(DialASong2.EXTRA_SONG_ID, s.ID());
			bcIntent.putExtra(DialASong2.EXTRA_SUPPRESS_PLAYBACK, 
								suppress_playback);
			this.sendBroadcast(bcIntent);
		}
		else {
			// notify the GUI that a download is taking place
			Log.i("DialASong2::playSong", "Signalling song download " 
											+ s.ID());
			
			Intent bcIntent = new Intent(DialASong2.ACTION_DOWNLOAD);
			this.sendBroadcast(bcIntent);
			
			// The explicit component makes this a start command for SongManager, not a broadcast.
			Intent intent = new Intent(DialASong2.ACTION_DOWNLOAD, 
									null, this, SongManager.class);
			intent.putExtra(EXTRA_SONG_ID, s.ID());
			intent.putExtra(EXTRA_SUPPRESS_PLAYBACK, suppress_playback);
			this.startService(intent);
		}
		return true;
	}

	
	/**
	 * Loop run on its own thread that sleeps until the earliest unplayed song's wait time has
	 * passed, then broadcasts NEW_SONG_AVAILABLE once. running is guarded by the object's monitor
	 * because stop is called both from this thread and from the service.
	 */
	private class NewSongNotifier implements Runnable {

		private boolean running = true;
		
		public synchronized void stop() {
			running = false;
		}
		
		private synchronized boolean isRunning() {
			return running;
		}
		
		@Override
		public void run() {
			Log.i("DialASong2::NewSongNotifier::run", "New song notification started");
			
			// Each pass searches the song list again, so an interrupt after PLIST_LOADED makes the
			// thread recompute its wait against the new list while running is still true.
			do {
				boolean interrupted = false;
				Song s = getNextTimelySong();
				
				// With no candidate song the thread ends; a later DOWNLOAD_COMPLETE or
				// PLIST_LOADED can start a new one.
				if (s == null) {
					Log.i("DialASong2::NewSongNotifier::run", 
											"No new content to wait for.");
					stop();
					break;
				}
				long wait_time_secs = s.waitTime();
				
				Log.i("DialASong2::NewSongNotifier::run", "Next timely song is "
						+ s.name() + ". Waiting for " + wait_time_secs);

				try {				
					// waitTime is in seconds, so a value of 90 sleeps 90000 ms.
					Thread.sleep(wait_time_secs * 1000);
				} catch (InterruptedException e) {				
					interrupted = true;
				}
				
				// A full sleep ends the thread after one broadcast. An interrupt skips the
				// broadcast and loops again only if stop has not been called.
				if (interrupted == false) {
					stop();				
					Log.i("DialASong2::NewSongNotifier::run", 
							"Broadcasting availability of new content");
					sendBroadcast(new Intent(
							DialASong2.ACTION_NEW_SONG_AVAILABLE));
				}
				
			} while(isRunning());
			
			Log.i("DialASong2::NewSongNotifier::run", "Processing Complete");
		}
		
	}

	/**
	 * The notifier is flagged with stop before it is interrupted and joined, so its loop ends
	 * instead of going back to sleep.
	 */
	@Override
	public void onDestroy() {
		Log.i("DialASong2::onDestroy", "Destroying service.");
		
		mDialASong = null;
		
		unregisterReceiver(mBroadcast);

		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		
		if ((newSongNotifierThread != null) 
				&& newSongNotifierThread.isAlive()) {
			
			newSongNotifier.stop();
			newSongNotifierThread.interrupt();
			try {
				newSongNotifierThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.e("DialASong2::onDestroy", "ERROR: unable to join ");
			}
			Log.i("DialASong2::onDestroy",
					"New song notification thread complete.");
		}
		
		Log.i("DialASong2::onDestroy", "Service destroyed.");
	}
		
	/**
	 * Wall-clock time in whole seconds since the epoch, the unit the start-time comparisons use.
	 */
	private long now() {
		Date d = new Date();
		// convert to seconds
		return (d.getTime() / 1000);
	}
	
	/**
	 * Returns the unplayed song (play count zero or less) with the earliest start time not in the
	 * future, or null. Equal start times keep the earlier list entry because the comparison is
	 * strict: with start times 100, 50, 50 and now 120, the second song wins.
	 */
	private Song getNextTimelySong() { 
		Song s = null;
		for (Song song : mSongs) {
			if ((song.playCount() <= 0) && (song.startTime() <= now())) {
				if (s == null) {
					s = song;
				}
				else if (song.startTime() < s.startTime()) {
					s = song;
				}				
			}
		}
		return s;
	}
		
	/**
	 * Same choice as getNextTimelySong, but stores the winner's index in mSongIdx; on false
	 * mSongIdx is left unchanged.
	 */
	private boolean advanceToNewSong() {
		Song s = null;
		int idx = -1;
		for (int i = 0; i < mSongs.size(); ++i) {
			Song song = mSongs.get(i);
			if ((song.playCount() <= 0) 
					&& (now() >= song.startTime())) { 
				if (s == null) {
					s = song;
					idx = i;
				}
				else if (song.startTime() < s.startTime()) {
					s = song;
					idx = i;
				}				
			}
		}
		if (idx < 0) {
			return false;
		}
		mSongIdx = idx;
		return true;
	}

	/**
	 * Moves at least one place forward, wrapping at the end, and stops at the first timely song,
	 * which offline must also have a local file. Every index is tried once, the current song last:
	 * with 3 songs and mSongIdx 2 it checks 0, 1, 2, and on failure broadcasts ABORT and leaves
	 * mSongIdx at 0. mSongs must be non-empty, since the modulo divides by its size.
	 */
	private boolean advanceToNextSong() {
		mSongIdx = (mSongIdx + 1) % mSongs.size();
		int start_idx = mSongIdx;
		do {
			Song s = mSongs.get(mSongIdx);
			if (s.isTimely()) {			
				if (isOffline) {					
					String local_file = s.getLocalFile();
					if ((local_file != null) && (local_file.length() > 0)) {
						return true; // we have a local file						
					}
					// skip it
				}
				else { // we aren't offline and it is timely, so we can just play it
					return true;
				}
			}
			else {
				Log.i("DialASong2::advanceToNextSong", 
								"Song time is " + s.startTime());
				Log.i("DialASong2::advanceToNextSong", 
								"Skipping " + s.name());
			}
			mSongIdx = (mSongIdx + 1) % mSongs.size();
		} while(mSongIdx != start_idx);	
		
		Log.e("DialASong2::advanceToNextSong", "No local songs.");
		sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
		return false;
	}

	/**
	 * Called on completion. stop and reset put the player back in the idle state that setStream
	 * needs once the download-complete broadcast arrives; with no file loaded any more, the next
	 * song is set even when it is the same file.
	 */
	private boolean playNextSong() {
		// The index moves before the player is reset, so mSongIdx already names the next song when
		// playSong's broadcast reaches the receiver.
		advanceToNextSong();
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.reset();
			currentFilename = "";
			playSong(mSongs.get(mSongIdx));
		}

		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.i("DialASong2::onAudioFocusChange", "focus changed.");
		switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
            // resume playback
            Log.i("DialASong2::onAudioFocusChange", 
            		"Focus returned... playing");
        	// Full volume is restored in case an earlier duck lowered it to 0.1.
        	mPlayer.start();
            mPlayer.setVolume(1.0f, 1.0f);
            sendBroadcast(new Intent(ACTION_PLAYING));
    		startForegroundNotification();
            break;

        case AudioManager.AUDIOFOCUS_LOSS:
            // Lost focus for an unbounded amount of time: stop playback and release media player
        	Log.i("DialASong2::onAudioFocusChange", "Focus lost... aborting");
            // Permanent loss ends the service, and onDestroy releases the player.
            this.stopSelf();
            sendBroadcast(new Intent(ACTION_ABORT));
            break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Lost focus for a short time, but we have to stop
            // playback. We don't release the media player because playback
            // is likely to resume
        	Log.i("DialASong2::onAudioFocusChange", 
        			"Focus lost temporarily... pausing");
            // Transient loss only pauses; a later AUDIOFOCUS_GAIN resumes with start.
            mPlayer.pause();
            stopForeground(true);
            sendBroadcast(new Intent(ACTION_PAUSED));
            break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            // Lost focus for a short time, but it's ok to keep playing
            // at an attenuated level
            Log.i("DialASong2::onAudioFocusChange", 
            	"Focus lost (can duck)... ducking");
            // Both channels drop to 0.1 only while actually playing.
            if (mPlayer.isPlaying())
                mPlayer.setVolume(.1f, .1f);
            break;

        default:
        	break;
		}		
	}


	@Override
	public void onCompletion(MediaPlayer mp) {
		// Each finished song leads straight into the next.
		playNextSong();
	}

	@Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.i("DialASong2::onError", "what = '" + what + "'"
									   + ", extra = '" + extra + "'");
        // Returning false marks the error as unhandled, so MediaPlayer then calls onCompletion,
        // which moves on to the next song.
        return false;
    }

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i("DialASong2::onPrepared", "Prepared");
		// Only announces readiness to other components; no playback starts here.
		sendBroadcast(new Intent(DialASong2.ACTION_PREPARED));
	}

	/**
	 * Handles the two broadcasts registered in onCreate. DOWNLOAD_COMPLETE for the current song
	 * reloads the player when the file differs, announces PLAYING, and starts playback unless
	 * suppressed or refused focus. PLIST_LOADED replaces the song list and wakes or starts the
	 * notifier thread.
	 */
	private BroadcastReceiver mBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_DOWNLOAD_COMPLETE)) {
				
				final int song_id = intent.getIntExtra(
											DialASong2.EXTRA_SONG_ID, -1);

				Song download_song = mSongs.get(mSongIdx);
				// Only the song at mSongIdx is accepted; a download finishing for a song already
				// skipped past is dropped, and a missing extra reads as -1.
				if (song_id != download_song.ID()) {
					Log.i("DialASong2::mBroadcast::onReceive", 
							"Ignoring download notification for "
							+ song_id);
					return;
				}
							
				SongDB db = new SongDB(DialASong2.this);
				// The file name comes from SongDB and is copied onto the in-memory Song, so later
				// plays and offline selection see it.
				String local_file = db.getLocal(song_id);
				Log.i("DialASong2::mBroadcast::onReceive", 
						"Updating with local file " + local_file);
				download_song.setLocalFile(local_file);
				
				final boolean suppress_playback = 
						intent.getBooleanExtra(
								DialASong2.EXTRA_SUPPRESS_PLAYBACK, 
								false);
				
				// PLAYING goes out before the player is loaded and carries the suppress flag, so
				// listeners can tell a paused preload from real playback.
				Intent playing = new Intent(DialASong2.ACTION_PLAYING);
				playing.putExtra(DialASong2.EXTRA_SONG_ID, download_song.ID());
				playing.putExtra(DialASong2.EXTRA_SUPPRESS_PLAYBACK, suppress_playback);
				DialASong2.this.sendBroadcast(playing);					
				
				// The player is reloaded only for a different file; the same file stays prepared
				// as it is. playNextSong clears currentFilename so its next song is always
				// reloaded.
				if ( (mPlayer != null) && 
						(currentFilename.equals(local_file) == false)) {
					if (mPlayer.isPlaying()) {
						mPlayer.stop();
					}		
					
					// reset returns the player from whatever state it is in to the idle state that
					// setStream needs.
					mPlayer.reset();
					if (! setStream(download_song) ) {						
						sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
						return;
					}
				}
				
				if (suppress_playback) {
					Log.i("DialASong2::mBroadcast::onReceive", 
							"Playback suppressed");
				}
				else if (mPlayer == null) {
					Log.i("DialASong2::mBroadcast::onReceive", 
							"Ignoring download since we have never played.");
				}
				else {				
					// only start playing if we have focus
					if (getFocus() == false) {
						Log.i("DialASong2::mBroadcast::onReceive", 
								"Unable to get audio focus");
						sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
					}
					else {
						// A play is counted only when playback really starts, so a suppressed
						// preload does not stop the song from counting as unplayed in the new-song
						// search.
						download_song.incrementPlayCount(DialASong2.this);
						mPlayer.start();
						startForegroundNotification();
						
						// The notifier starts again here if it never ran or its loop has finished.
						if ((newSongNotifier == null) || 
								(newSongNotifier.isRunning() == false)) {
							startNewSongNotification();
						}
					}
				}
				
			} else if (action.equals(DialASong2.ACTION_PLIST_LOADED)) {
				SongDB db = new SongDB(DialASong2.this);
				mSongs = db.getSongs();
				if (mSongs == null) {
					Log.e("DialASong2::mBroadcast::onReceive", 
							"Unable to load songs. Aborting everything");
					sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
				}
				else {
					// A running notifier is interrupted so it recomputes its wait against the new
					// list; otherwise a new one is started.
					if ((newSongNotifier != null) 
							&& (newSongNotifier.isRunning())) {
						
						newSongNotifierThread.interrupt();
					}
					else {
						startNewSongNotification();
					}
					Log.i("DialASong2::mBroadcast::onReceive", 
										"Playlist loaded");							
				}
			}				
		}
	};
	
	private void startNewSongNotification() {
		// A new thread is created only when none exists or the previous one has ended, so at most
		// one notifier thread is alive from these calls.
		if ((newSongNotifierThread == null) 
				|| (newSongNotifierThread.isAlive() == false)) {
			newSongNotifier = new NewSongNotifier();
			newSongNotifierThread = new Thread(newSongNotifier, 
									"New Song Notification Thread");
			newSongNotifierThread.start();
		}
	}
}
