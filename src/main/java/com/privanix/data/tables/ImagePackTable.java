/*
 * Holds the table name and column name strings for image packs, including their group id, URLs,
 * title and status flags. The group id column uses the same "groupId" string as the other tables.
 */
package com.privanix.data.tables;

public class ImagePackTable
{
    public static final String TableName = "ImagePackTable";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_GROUP_ID = "groupId";
    public static final String COLUMN_ZIP_URL = "pack_url";
    public static final String COLUMN_ZIP_PREVIEW_URL = "pack_preview_url";
    public static final String COLUMN_IS_FREE = "free";
    public static final String COLUMN_INAPP_NAME = "inapp_name";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_AVAILABLE = "available";
    public static final String COLUMN_DOWNLOADED = "downloaded";
    public static final String COLUMN_PREVIEW_DOWNLOADED = "preview_downloaded";
}
