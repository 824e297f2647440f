/*
 * Holds the table name and column name strings for image previews: each row's group id, blob, name
 * and pixel dimensions.
 */
package com.privanix.data.tables;

public class ImagePreviewTable
{
    public static final String TABLE_NAME = "ImagePreviewTable";
    public static final String COLUMN_IMAGE_ID = "_id";
    public static final String COLUMN_IMAGE_GROUP_ID = "groupId";
    public static final String COLUMN_IMAGE_BLOB = "imageBlob";
    public static final String COLUMN_IMAGE_NAME = "name";
    public static final String COLUMN_IMAGE_HEIGHT = "height";
    public static final String COLUMN_IMAGE_WIDTH = "width";
}
