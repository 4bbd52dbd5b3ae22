package com.ixvenia.dialasong2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

public class SongManager extends Service
{
	private final int BUFFER_SIZE = 50 * 1024;
	private boolean mPreemptDownload = false;
	
	@Override
	public void onCreate()
	{
		mCommands = new LinkedList<Command>();

		// Grab strings from resources here on main thread
		Resources resources = getResources();
		mUser = resources.getString(R.string.username);
		mPass = resources.getString(R.string.password);
		
		try {
			// SongDB.uuid may return null if no GUID has been stored; URLEncoder.encode would then
			// fail, so a GUID must be generated before this service starts.
			mPlist = resources.getString(R.string.playlist) + 
					"?platform=android&udid=android_" + 
					URLEncoder.encode(SongDB.uuid(this), "UTF-8");
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			// On failure mPlist stays null and the abort broadcast is the only signal; the service
			// keeps running.
			sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
		}
	}
	
	@Override
	public void onDestroy()
	{
		Log.i("SongManager::onDestroy", "Destroying Service");
		signalServiceStopped();
		// Setting the preempt flag makes a running download stop at its next buffer check, so the
		// join below does not wait for a whole file.
		preemptDownload();
		try {
			// If the processing thread was never started, mCmdProcessor is null here.
			if(mCmdProcessor != null)
				mCmdProcessor.join();
		} catch (InterruptedException e) {
			Log.e("SongManager::onDestroy", "Unable to join processing thread");
		}
		Log.i("SongManager::onDestroy", "Service destroyed");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = null;
		if(intent != null)
			action = intent.getAction();
		
		// If no intent is provided, then assume we're being started to do an initial fetch playlist & songs
		if(action == null) {
			// GET_PLAYLIST goes to the front of the queue so the song list is refreshed before any
			// queued downloads.
			getPlaylist(true);
		} else if(action.equals(DialASong2.ACTION_DOWNLOAD)) {
			int id = intent.getIntExtra(DialASong2.EXTRA_SONG_ID, -1);
			boolean suppressPlayback = intent.getBooleanExtra(DialASong2.EXTRA_SUPPRESS_PLAYBACK, false);
			
			// A missing song ID extra defaults to -1 and is dropped, but the processing thread is
			// still started below.
			if(id >= 0)
				priorityGetSong(id, suppressPlayback);
		} else {
			Log.e("SongManager::onStartCommand",
					"Unknown/unhandled intent action: '" + action + "'");
			return START_STICKY;
		}
		
		startProcessingThread();
		
		return START_STICKY;
	}
	
	private synchronized void startProcessingThread()
	{
		// Fire up processing thread
		if(mCmdProcessor == null) {
			mCmdProcessor = new Thread(new ProcessingThread(), "Command Processing Thread");
			mCmdProcessor.start();
		} else {
			// A finished thread cannot be restarted, so a fresh Thread is built when the previous
			// one has exited, or has found the queue drained and is about to exit.
			if(!mCmdProcessor.isAlive() || mQueueDrained) {
				mQueueDrained = false;
				mCmdProcessor = new Thread(new ProcessingThread(), "Command Processing Thread");
				mCmdProcessor.start();
			}
		}
		// If processing thread is running, do nothing.
	}
	
	private synchronized void getPlaylist(boolean suppressPlayback)
	{
		mCommands.addFirst(new Command(COMMAND.GET_PLAYLIST, suppressPlayback));
	}
	
	private synchronized void setCurDL(int id)
	{
		mCurDL = id;
		// A preemption asked for before this download began was for an earlier one; only a
		// stopping service still ends this one.
		if(!mServiceStopped)
			mPreemptDownload = false;
	}

	private synchronized int getCurDL()
	{
		return mCurDL;
	}

	private synchronized void getSong(int id, boolean suppressPlayback)
	{
		mCommands.addLast(new Command(COMMAND.GET_SONG, id, suppressPlayback));
	}

	private synchronized void priorityGetSong(int id, boolean suppressPlayback)
	{
		mCommands.addFirst(new Command(COMMAND.GET_SONG, id, suppressPlayback));
		// Preemption is skipped when the requested song is the one downloading, so its download is
		// not restarted from the beginning.
		if(getCurDL() == id)
			Log.i("SongManager::priorityGetSong", "Ignoring preemption... download in progress.");
		else
			preemptDownload();
	}

	
	// Returns true if the playlist was fetched and processed,
	// false if the parser returned no song list
	private boolean processPlaylist(boolean suppressPlayback)
	{
		Log.i("SongManager::processPlaylist", "Processing playlist.");

		// Get songs listed in playlist
		PlayListParser parser = new PlayListParser(mPlist, mUser, mPass);
		List<Song> newSongList = parser.Parse();
		
		Log.i("SongManager::processPlaylist", "Playlist processed.");
		
		if(newSongList == null) {
			Log.e("SongManager::processPlaylist", "playlists parser returned null list of songs");
			return false;
		}
		
		SongDB sdb = new SongDB(this);

		// Pop new songs into extant database
		// Will notify if song already exists
		for(Song s : newSongList)
			sdb.addSong(s);

		// Now go through extant list removing old entries and local-files
		List<Song> extantSongs = sdb.getSongs();
		for(int extSong=0; extSong < extantSongs.size(); extSong++)
		{
			Song s = extantSongs.get(extSong);
			boolean foundMatch = false;
			for(int newSong=0; newSong < newSongList.size(); newSong++)
			{
				// IDs are compared with == here, while SongDB.getSong sets them from a String;
				// this relies on ID() returning a primitive.
				if(newSongList.get(newSong).ID() == s.ID()) {
					foundMatch = true;
					break;
				}
			}
			
			// If no matching song exists in new song list,
			// delete extantSong from db and delete local-file
			if(!foundMatch) {
				String localFile = s.getLocalFile();
				// Songs gone from the new playlist are removed from the database, and their local
				// file with them when they had one.
				if(localFile != null) {
					String bname = baseName(localFile);
					Log.i("SongManager::processPlaylist", "Deleting file " + localFile);
					deleteFile(bname);
				}
				sdb.deleteSong(s.ID());
			}
		}

		extantSongs = sdb.getSongs();
		// Every remaining song is queued, but processDownload returns at once for songs that
		// already have a local file.
		for(Song s : extantSongs)
			getSong(s.ID(), suppressPlayback);

		sendBroadcast(new Intent(DialASong2.ACTION_PLIST_LOADED));
		
		return true;
	}
	
	private void signalDownloadComplete(int id, boolean suppressPlayback)
	{
		Intent intent = new Intent(DialASong2.ACTION_DOWNLOAD_COMPLETE);
		intent.putExtra(DialASong2.EXTRA_SONG_ID, id);
		intent.putExtra(DialASong2.EXTRA_SUPPRESS_PLAYBACK, suppressPlayback);
		sendBroadcast(intent);
	}

	// Download a song to a local file; always returns false
	private boolean processDownload(int songID, boolean suppressPlayback)
	{		
		Log.i("SongManager::processDownload",
				"Downloading " + String.valueOf(songID) + " (" + String.valueOf(suppressPlayback) + ")");
		
		setCurDL(songID);
		
		SongDB sdb = new SongDB(this);
		// getSong returns null for an unknown id, and the next line would then throw on the
		// processing thread.
		Song song = sdb.getSong(songID);

		URI uri;
		
		if(song.getLocalFile() != null) {
			Log.i("SongManager::processDownload", "Song already downloaded");
			signalDownloadComplete(songID, suppressPlayback);
			return false;
		}

		try {
			uri = new URI(song.stream());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			Log.e("SongManager::processDownload", "exception creating URI");
			sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
			return false;
		}

		// Only the last path segment is used as the private file name, so two streams with the
		// same base name share one file.
		String bname = uri.getPath();
		if(bname == null) {
			Log.e("SongManager::processDownload", "URI path is null");
			sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
			return false;
		}

		bname = baseName(bname);
		
		if(bname.length() == 0) {
			Log.e("SongManager::processDownload", "URI path is empty");
			sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
			return false;
		}
	
		Log.i("SongManager::processDownload", "Local path is '" + bname + "'");
		
		InputStream is = BasicAuthConnector.connect(mUser, mPass, song.stream());
		
		if(is == null) {
			Log.e("SongManager::processDownload", "Unable to open input stream");
			sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
			return false;
		}
		
		FileOutputStream out;
		try {
			out = openFileOutput(bname, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e("SongManager::processDownload", "Unable to open local file");
			sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
			try { is.close(); } catch (IOException e1) {}
			return false;
		}
		
		int bytesRead     = 0;
		boolean failed    = false;
		byte[] buf = new byte[BUFFER_SIZE];
		
		Log.i("SongManager::processDownload", "Starting download " + bname);
		
		do {

			// Check if we've been interrupted. If so, abort
			if(isDownloadPreempted()) {

				Log.i("SongManager::processDownload",
						"Preempting download of song " + String.valueOf(songID));

				// Queue up another download of the current song
				getSong(songID, suppressPlayback);
				
				// Acknowledge the abort
				downloadPreempted();

				// Close the streams and delete partial download
				try { is.close(); } catch (IOException e1) {}
				try {
					out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				deleteFile(bname);

				return false;
			}

			try {
				bytesRead = is.read(buf);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("SongManager::processDownload", "Unable to read bytes from socket.");
				sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
				// A read or write failure breaks out; the partial file is then deleted, not
				// recorded as local.
				failed = true;
				break;
			}
			
			if(bytesRead > 0) {
				try {
					out.write(buf, 0, bytesRead);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("SongManager::processDownload", "Unable to write bytes to local file.");
					sendBroadcast(new Intent(DialASong2.ACTION_ABORT));
					failed = true;
					break;
				}
			}
		} while(bytesRead > 0);

		Log.i("SongManager::processDownload", "Download complete");
		try { is.close(); } catch (IOException e) {}
		
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("SongManager::processDownload", "Unable to close local file... trying to carry on");
			return false;
		}
		
		if(failed) {
			deleteFile(bname);
			return false;
		}
				
		sdb.setLocal(songID, bname);

		signalDownloadComplete(songID, suppressPlayback);
		
		return false;
	}
	
	private LinkedList<Command> mCommands;
	
	private class Command
	{	
		public Command(COMMAND c, int id, boolean suppressPlayback)
		{
			mCommand = c;
			mId = id;
			mSuppressPlayback = suppressPlayback;
		}
		
		public Command(COMMAND c, boolean suppressPlayback)
		{
			mCommand = c;
			mSuppressPlayback = suppressPlayback;
		}
		
		public COMMAND mCommand;
		public int mId;
		public boolean mSuppressPlayback;
	}

	private enum COMMAND { GET_PLAYLIST, GET_SONG };
	
	// Get first element from command queue
	private synchronized Command getCommand()
	{
		// Throws NoSuchElementException on an empty queue; the processing thread checks
		// hasCommands first.
		return mCommands.removeFirst();
	}

	// Check if there are queued up commands; none left means the processing thread ends, which is
	// noted under this lock so that startProcessingThread starts a new one for the next command
	private synchronized boolean hasCommands()
	{
		mQueueDrained = mCommands.isEmpty();
		return !mQueueDrained;
	}

	private synchronized boolean isDownloadPreempted()
	{
		return mPreemptDownload;
	}
	
	private synchronized void preemptDownload()
	{
		mPreemptDownload = true;
	}

	private synchronized void downloadPreempted()
	{
		mPreemptDownload = false;
	}
	
	private synchronized void signalServiceStopped()
	{
		mServiceStopped = true;
	}
	
	public synchronized boolean isServiceStopped()
	{
		return mServiceStopped;
	}
	
	private class ProcessingThread implements Runnable
	{
		@Override
		public void run()
		{
			Log.i("SongManager::ProcessingThread::run", "Processing commands");
			
			while(hasCommands() && !isServiceStopped()) {
				Command cmd = getCommand();
				
				if(cmd.mCommand == COMMAND.GET_PLAYLIST)
					processPlaylist(cmd.mSuppressPlayback);
				else if(cmd.mCommand == COMMAND.GET_SONG)
					processDownload(cmd.mId, cmd.mSuppressPlayback);				
				
			}
			
			Log.i("SongManager::ProcessingThread::run", "Processing Complete");
		}
	}

	private String baseName(String fpath) {
		String bname = fpath;
		// With no slash the whole path is returned; a path ending in a slash gives an empty name,
		// which processDownload rejects.
		int lastidx = bname.lastIndexOf('/');
		if(lastidx >= 0)
			bname = fpath.substring(lastidx+1);
		
		return bname;
	}
	
	private boolean mServiceStopped = false;
	private boolean mQueueDrained = false;
	private String  mPlist;
	private String  mUser;
	private String  mPass;
	private int     mCurDL;
	private Thread  mCmdProcessor;
}
