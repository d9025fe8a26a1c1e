/*
 * Fetches a URL with one GET and parses the whole body as a JSON object. Any status but 200
 * becomes an IOException before the body is read. The connection is disconnected in the finally
 * block, whether parsing succeeds or throws.
 */
package com.lorvevan.moonphase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET helper. A failed request or a body that is not a JSON object throws.
 */
public class RestClient {

	public static JSONObject getJSONObject(String url) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + status + " from " + url);

			// The body is decoded as UTF-8 whatever charset the response declares. readLine strips
			// line ends, so each line gets '\n' back before parsing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				body.append(line).append('\n');
			reader.close();

			return new JSONObject(body.toString());
		} finally {
			connection.disconnect();
		}
	}

}
