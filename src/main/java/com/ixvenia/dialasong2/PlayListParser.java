/*
 * Downloads a playlist in plist XML using the stored address and credentials, and turns it into
 * Song objects. Parse opens the stream, binds it to the pull parser kept in mParser and calls
 * ParsePlayList, which hands each dict start tag to ParseDict. ParseDict and ParseArray call each
 * other to follow nested arrays of dicts, all advancing that one shared parser, and UpdateSong
 * applies each key and value pair.
 */
package com.ixvenia.dialasong2;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlayListParser {
	
	private String mURI = null;
	private String mUser = null;
	private String mPass = null;
	/**
	 * Shared cursor for ParsePlayList, ParseDict and ParseArray, set by Parse before any of them
	 * run; each method leaves it on the event where it stopped, and its caller carries on from
	 * there.
	 */
	private XmlPullParser mParser;

	public
	PlayListParser (String uri, String user, String pass) {
		mURI = uri;
		mUser = user;
		mPass = pass;
	}
	
	List<Song>
	Parse () {
		// Stays null on every failure path, and also when the parsed list is null or empty, so
		// callers get null rather than an empty list.
		List<Song> result = null;
		List<Song> songs = null;
		// Connect to URL
		InputStream in = BasicAuthConnector.connect (mUser, mPass, mURI);
		if (in == null) {
			Log.e ("PlayListParser::Parse", "Unable to get playlist input stream.");
		} else {
			// Initialize the parser
			mParser = Xml.newPullParser();
			try {
				mParser.setInput (in, null);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				// The stream is closed before returning, here and after parsing below.
				try { in.close(); } catch (IOException e1) {}
				return result;
			}
			// Parse the input
			try {
				// A NumberFormatException from a non-numeric SongID or ActivateAfterUnixTime is
				// not caught here and leaves Parse; the finally below still closes the stream.
				songs = ParsePlayList();
				} catch (XmlPullParserException e ) {
					e.printStackTrace();
					return result;
				} catch (IOException ee) {
					ee.printStackTrace();
					return result;
				} finally {
					// Close the input stream
					try { in.close(); } catch (IOException e) {}
				} // try
			if (songs != null && songs.size() != 0) {
				result = songs;
				for (int i = 0; i < result.size(); ++i) {
					Log.i ("PlayListParser::Parse", "Loaded song '" + songs.get(i).name() + "'");
				} // for
			} // if
		} // if

		return result;
	} // parse ()
	
	List<Song>
	ParsePlayList() throws XmlPullParserException, IOException {
		List<Song> songs = new ArrayList<Song>();
		// Only the first event after the document start is checked: if it is not a start tag the
		// empty list is returned, and a root tag other than plist yields null.
		mParser.next();
		if (mParser.getEventType() == XmlPullParser.START_TAG) {
			if (!mParser.getName().equals ("plist")) {
				Log.e ("PlayListParser::ParsePlayList", "Unexpected tag " + mParser.getName());
				songs = null;
			} else {
				// Read plist tags
				do {
					mParser.next();
					if (mParser.getEventType() != XmlPullParser.TEXT) {
						if (mParser.getEventType() == XmlPullParser.START_TAG) {
							if (mParser.getName().equals ("dict")) {
								ParseDict (songs);
							} // if
						} // if
					} // if
				} while (mParser.getEventType() != XmlPullParser.END_DOCUMENT);
			} // if
		} //if

		return songs;
	} // ParsePlayList ()
	
	void
	ParseDict (List<Song> songs) throws XmlPullParserException, IOException {
		Song song = new Song();
		String key = null;
		String tag = null;

		// Callers must leave the parser on the dict start tag; the loop ends on the next dict end
		// tag it sees, and a nested dict reached through ParseArray consumes its own end tag
		// before control returns here.
		if (mParser.getEventType() != XmlPullParser.START_TAG ||
			!mParser.getName().equals ("dict")) {
			return;
		} // if

		// Loop through the dictionary
		do {
			mParser.next();
			tag = mParser.getName();
			if (mParser.getEventType() == XmlPullParser.START_TAG) {
				if (tag.equals ("array")) {
					ParseArray (songs);
				} else if (tag.equals ("key")) {
					mParser.next();
					if (mParser.getEventType() == XmlPullParser.TEXT) {
						key = mParser.getText();
					} // if
				} else if (tag.equals ("integer") || tag.equals ("string")) {
					mParser.next();
					if (mParser.getEventType() == XmlPullParser.TEXT) {
						UpdateSong (song, key, mParser.getText());
						// Clearing the key means a value with no key before it is dropped by the
						// null check in UpdateSong; for example
						// <key>SongID</key><integer>42</integer> sets the ID to 42.
						key = null;
					} // if
				} // if
			} // if
		} while (!(mParser.getEventType() == XmlPullParser.END_TAG &&
				 mParser.getName().equals("dict")));

		if (song.sufficientlyPopulated()) { songs.add (song); }
	} // ParseDict ()
	
	void
	ParseArray (List<Song> songs) throws XmlPullParserException, IOException {
		if (mParser.getEventType() != XmlPullParser.START_TAG ||
				!mParser.getName().equals ("array")) {
			return;
		} // if

		// Loop through the array
		do {
			mParser.next();
			if (mParser.getEventType() == XmlPullParser.START_TAG) {
				if (mParser.getName().equals ("dict")) {
					ParseDict (songs);
				} // if
			} // if
		} while (!(mParser.getEventType() == XmlPullParser.END_TAG &&
				   mParser.getName().equals("array")));
	} // ParseArray ()

	void
	UpdateSong (Song song, String key, String value) {
		if (song != null && key != null && value != null) {
			if (key.equals ("SongID")) {
				song.setID (value);
			} else if (key.equals ("RemoteSongLocation")) {
				song.setStream (value);
			} else if (key.equals ("SongTitle")) {
				song.setName (value);
			} else if (key.equals ("GooglePlayLink")) {
				song.setPurchaseURI (value);
			} else if (key.equals ("ActivateAfterUnixTime")) {
				song.setStartTime (value);
			} else {
				Log.w ("PlayListParser::UpdateSong", "Unkown song key.");
			} // if
		} // if
	} // UpdateSong ()

}
