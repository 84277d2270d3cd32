package com.valsano.perfectplayer.series;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a URL's answer as text. The URL may carry a login, so no message names it.
 */
public class UrlReader {
	/** An answer other than 200 OK is an IOException. */
	public static String read(String url, String encoding) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Connecting and each read wait at most 8 seconds, so a stalled server ends in an
		// IOException.
		connection.setConnectTimeout(8000);
		connection.setReadTimeout(8000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// The message carries only the status code, never the URL.
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, count);
				}
			}
			// The body is decoded only once whole, so a character split across buffers still
			// decodes.
			return body.toString(encoding);
		} finally {
			connection.disconnect();
		}
	}
}
