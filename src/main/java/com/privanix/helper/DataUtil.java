/*
 * Keeps one shared set of group ids marked as downloading, stored as decimal strings in a list.
 * addGroup skips an id already present, so each id appears at most once, and removeGroup and
 * isGroupDownloading look it up by the same string form.
 */
package com.privanix.helper;

import java.util.ArrayList;

public class DataUtil {
    ArrayList<String> mDownloadingGroups;

    public void addGroup(int group) {
        String gr = String.valueOf(group);
        if (!mDownloadingGroups.contains(gr)) {
            mDownloadingGroups.add(gr);
        }
    }

    public void removeGroup(int group) {
        // The id is kept as a String so remove(gr) removes by value; passing the int would remove
        // by index instead.
        String gr = String.valueOf(group);
        if (mDownloadingGroups.contains(gr)) {
            mDownloadingGroups.remove(gr);
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it show in isGroupDownloading.
     */
    public ArrayList<String> getDownloadingGroups() {
        return mDownloadingGroups;
    }

    public boolean isGroupDownloading(int group) {
        String gr = String.valueOf(group);
        return mDownloadingGroups.contains(gr);
    }

    private DataUtil() {
        mDownloadingGroups = new ArrayList<String>();
    }

    private static DataUtil mInstance;

    /**
     * Created on the first call; every later caller shares the same list.
     */
    public static DataUtil getInstance() {
        if (mInstance == null) {
            mInstance = new DataUtil();
        }
        return mInstance;
    }
}
