/*
 * Holds one playlist entry: stream address, title, purchase link, numeric ID and a start time in
 * Unix seconds, plus a local file name and play and skip counters that the increment methods pass
 * to SongDB by ID.
 */
package com.ixvenia.dialasong2;

import android.content.Context;

public class Song {

	private String mStreamURI;
	private String mName;
	private String mPurchaseURI;
	private int mID;
	private long mStartTime;
	private String mLocalFile;
	private int mPlayCount;
	private int mSkipCount;
	
	public
	Song () {
		mStreamURI = null;
		mName = null;
		mPurchaseURI = null;
		mID = 0;
		mStartTime = 0;
		mLocalFile = null;
		mPlayCount = 0;
		mSkipCount = 0;
	} // Song
			
	public String
	stream() { return mStreamURI; }
	public void
	setStream (String url) { mStreamURI = url; }
	
	public String
	name() { return mName; }
	public void
	setName (String name) { mName = name; }
	
	public int
	ID() { return mID; }
	public void
	setID (String sID) { mID = Integer.parseInt (sID); }
	
	public String
	purchaseURI() { return mPurchaseURI; }
	public void
	setPurchaseURI (String url) { mPurchaseURI = url; }
	
	public long
	startTime() { return mStartTime; }
	public void
	setStartTime (String sTime) { mStartTime = Long.parseLong (sTime); }
	
	public void
	setLocalFile (String localFile) { mLocalFile = localFile; }
	public String
	getLocalFile() { return mLocalFile; }

	public void 
	setPlayCount (int count) { mPlayCount = count; }
	public int
	playCount() { return mPlayCount; }
	public void
	incrementPlayCount (Context context) { 
		// The count is raised in memory first, then the new value is handed to SongDB under mID.
		mPlayCount++;
		SongDB.setPlayCount (mID, mPlayCount, context);
	} // incrementPlayCount
	
	public void
	setSkipCount (int count) { mSkipCount = count; }
	public int
	skipCount() { return mSkipCount; }
	public void
	incrementSkipCount (Context context) {
		mSkipCount++;
		SongDB.setSkipCount (mID, mSkipCount, context);
	} // incrementSkipCount
	
	/**
	 * The test is strictly later than mStartTime: with a start of 1000 and now at 1000, isTimely
	 * is false while waitTime already returns 0; with now at 940, waitTime returns 60.
	 */
	public boolean
	isTimely() { return (System.currentTimeMillis() / 1000) > mStartTime; }
	public long
	waitTime() {
		long now = (System.currentTimeMillis() / 1000);
		return now > mStartTime ? 0 : mStartTime - now;
	} // waitTime

	public boolean
	sufficientlyPopulated() {
		// PlayListParser keeps a parsed song only when this holds.
		return mStreamURI != null && mName != null;
	} // sufficientlyPopulated
	
} // Song ======================================================================================
