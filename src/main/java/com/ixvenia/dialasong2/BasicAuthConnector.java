package com.ixvenia.dialasong2;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Opens an HTTP GET with Basic authentication and hands back the response body stream, or null on
 * any failure.
 */
public class BasicAuthConnector {

	public static InputStream connect(String username, String password,
			String uri) {
		InputStream inStream = null;
		String userpass = username + ":" + password;
		// NO_WRAP keeps the encoded credentials on one line; a line break would corrupt the
		// Authorization header.
		String authstr = Base64.encodeToString(userpass.getBytes(),
				Base64.NO_WRAP);
		URL url;
		try {
			url = new URL(uri);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return inStream;
		}

		HttpURLConnection conn = null;
		try {

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Authorization", "Basic " + authstr);
			conn.setRequestMethod("GET");

			conn.setDoInput(true);

			conn.connect();

			// Only logged; an error status is not turned into a null here, so getInputStream below
			// may throw and leave null, and the connection is then let go.
			int response = conn.getResponseCode();

			Log.i("BasicAuthConnector::connect", "Reponse code was " + response);

			inStream = conn.getInputStream();

		} catch (IOException io) {
			io.printStackTrace();
			if (conn != null)
				conn.disconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return inStream;
	}

}
