/*
 * Static helpers that fetch pack data over HTTP. getImagePacks reads the pack list as JSON and
 * maps each entry of its "packs" array to an ImagePack; any failure is logged and gives null.
 * getZipStream opens a raw stream to a zip URL, and its md5 overload buffers the whole zip in
 * memory and returns it only when the digest matches. Every call blocks on the network, so callers
 * such as NetworkService run them in AsyncTasks.
 */
package com.privanix.network;

import android.content.Context;
import android.util.Log;

import com.privanix.model.ImagePack;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHandler {
	
	private static final String PACK_INFO_URL = "https://packs.example/client/getPacks";
	
	public static ImagePack[] getImagePacks() {
		
		ImagePack[] imagePacks = null;
		StringBuilder builder = new StringBuilder();
		HttpURLConnection urlConnection = null;
		BufferedReader reader;
		try {
			// A "pack.info.url" system property, if set, replaces the default address.
			URL url = new URL(System.getProperty("pack.info.url", PACK_INFO_URL));
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = urlConnection.getInputStream();
			reader =  new BufferedReader(new InputStreamReader(in)); 
			
			String line;
			// readLine drops line breaks, which JSON does not need between tokens, so the joined
			// text still parses.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}

			// Process JSON
			String json = builder.toString();
			
			JSONObject rootObject = new JSONObject(json);
			
			// The root must be an object with a "packs" array; if the key is missing, a
			// JSONException is caught below and the method returns null.
			JSONArray packsArr = rootObject.getJSONArray("packs");
			// Handed on only when every pack was read, so a failure gives null, not a partial list.
			ImagePack[] packs = new ImagePack[packsArr.length()];
			ObjectMapper mapper = new ObjectMapper();
			for(int i=0; i<packsArr.length(); i++) {
				// Each element is turned back into a string so the ObjectMapper can bind it; with
				// Jackson's default settings an unknown field makes readValue throw, and the whole
				// list then comes back as null.
				String jsonPack = packsArr.getJSONObject(i).toString();
				ImagePack info = mapper.readValue(jsonPack, ImagePack.class);
				packs[i] = info;
			}
			imagePacks = packs;


		}catch(MalformedURLException e) {
			e.printStackTrace();
		}
		catch(IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(Exception e) {
			Log.e("NetworkHandler", e.toString());
		}finally{
			// Runs on success and failure alike, so the connection is always released.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return imagePacks;
	}
	
	/**
	 * Returns the connection's stream, or null when opening fails. The connection is not
	 * disconnected here, so closing the stream is left to the caller.
	 */
	public static InputStream getZipStream(String zipUrl, Context context) {	
		InputStream stream = null;

		try {
			URL url = new URL(zipUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			stream = urlConnection.getInputStream();
		}catch(IOException e) {
			e.printStackTrace();
		}

		return stream;
	}

	/**
	 * Reads the whole zip and hands it on only when its md5 is the one the pack list gave, else
	 * returns null.
	 */
	public static InputStream getZipStream(String zipUrl, String md5, Context context) {
		InputStream stream = getZipStream(zipUrl, context);
		try {
			if (stream != null) {
				// The bytes are kept in memory and hashed as they are read, so a matching zip
				// needs no second download.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				MessageDigest digest = MessageDigest.getInstance("MD5");
				byte[] buffer = new byte[1024];
				int count;
				while ((count = stream.read(buffer)) != -1) {
					data.write(buffer, 0, count);
					digest.update(buffer, 0, count);
				}
				stream.close();
				// Each digest byte becomes two lower-case hex digits, for example 0x0a gives "0a",
				// so 16 bytes give 32 characters. The ignore-case compare also accepts an
				// upper-case md5, and a null md5 never matches.
				StringBuilder hex = new StringBuilder();
				for (byte b : digest.digest()) {
					hex.append(String.format("%02x", b));
				}
				if (hex.toString().equalsIgnoreCase(md5)) {
					return new ByteArrayInputStream(data.toByteArray());
				}
				Log.e("NetworkHandler", "md5 of " + zipUrl + " does not match the pack list");
			}
		} catch(IOException e) {
			e.printStackTrace();
		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
}
