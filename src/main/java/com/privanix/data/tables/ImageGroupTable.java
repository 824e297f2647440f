/*
 * Holds the table name and column name strings for image groups, so other code can share one
 * spelling of each.
 */
package com.privanix.data.tables;

public class ImageGroupTable
{
    public static final String TableName = "ImageGroup";
    public static final String COLUMN_GROUP_ID = "_id";
    public static final String COLUMN_GROUP_ID_INTEGER = "groupId";
    public static final String COLUMN_GROUP_NAME = "name";
    public static final String COLUMN_GROUP_CHINESE_NAME = "chinese_name";
}
