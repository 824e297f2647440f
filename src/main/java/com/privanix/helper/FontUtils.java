/*
 * Loads every file in the assets fonts folder once into a shared instance, keeping a
 * name-to-Typeface map and a list of the same typefaces in load order. getFont looks a typeface up
 * by name, and getFontName goes back from a Typeface to its name. If listing the folder throws
 * IOException, both collections stay empty.
 */
package com.privanix.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FontUtils {
	private static FontUtils mInstance;
	
	private HashMap<String, Typeface> mFonts;
	private ArrayList<Typeface> mTypeFaces;
	
	/**
	 * The context is used only on the first call; later calls return the fonts already loaded.
	 */
	public static FontUtils getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new FontUtils(context);
		}
		return mInstance;
		
	}
	
	private FontUtils(Context context) {
		AssetManager assetsManager = context.getAssets();
		mFonts = new HashMap<String, Typeface>();
		mTypeFaces = new ArrayList<Typeface>();
		
		try {
			for (String font : assetsManager.list("fonts")) {
				Typeface face = Typeface.createFromAsset(assetsManager,  "fonts/" + font);
				// The key is the file name minus its last five characters, e.g. "Title.woff" gives
				// "Title"; a name shorter than five characters makes substring throw.
				String name = font.substring(0, font.length() - 5);
				mFonts.put(name , face);
				mTypeFaces.add(face);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public Set<String> getAllFonts() {
		return mFonts.keySet();
	}
	
	public List<Typeface> getAllTypefaces() {
		return mTypeFaces;
	}
	
	public String getFontName(Typeface typeface) {
		String res = null;
		for (String key : mFonts.keySet()) {
			// Compares by reference, so only the Typeface objects held here match; any other gives
			// null.
			if (typeface == mFonts.get(key)) {
				res = key;
				break;
			}
		}
		return res;
	}
	
	public Typeface getFont(String fontName) {
		if (mFonts.containsKey(fontName)) {
			return mFonts.get(fontName);
		} else {
			return null;
		}
	}
}
