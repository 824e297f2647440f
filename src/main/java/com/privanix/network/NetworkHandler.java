package com.privanix.network;

import android.content.Context;
import android.util.Log;

import com.privanix.model.ImagePack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHandler {
	
	private static final String PACK_INFO_URL = "http://packs.example/client/getPacks";
	
	public static ImagePack[] getImagePacks() {
		
		ImagePack[] imagePacks = null;
		StringBuilder builder = new StringBuilder();
		HttpURLConnection urlConnection = null;
		BufferedReader reader;
		try {
			URL url = new URL(System.getProperty("pack.info.url", PACK_INFO_URL));
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = urlConnection.getInputStream();
			reader =  new BufferedReader(new InputStreamReader(in)); 
			
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}

			// Process JSON
			String json = builder.toString();
			
			JSONObject rootObject = new JSONObject(json);
			
			JSONArray packsArr = rootObject.getJSONArray("packs");
			imagePacks = new ImagePack[packsArr.length()];
			ObjectMapper mapper = new ObjectMapper();
			for(int i=0; i<packsArr.length(); i++) {
				String jsonPack = packsArr.getJSONObject(i).toString();
				ImagePack info = mapper.readValue(jsonPack, ImagePack.class);
				imagePacks[i] = info;
			}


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
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return imagePacks;
	}
	
	public static InputStream getZipStream(String purchaseUrl, Context context) {	
		InputStream stream = null;

		try {
			URL url = new URL(purchaseUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			stream = urlConnection.getInputStream();
		}catch(IOException e) {
			e.printStackTrace();
		}

		return stream;
	}
}
