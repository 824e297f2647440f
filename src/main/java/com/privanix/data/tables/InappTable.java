/*
 * Holds the table name and column name strings for the in-app table's per-group name, locked and
 * available flags.
 */
package com.privanix.data.tables;

public class InappTable
{
    public static final String TABLE_NAME = "InappImageTable";
    public static final String COLUMN_INAPP_ID = "_id";
    public static final String COLUMN_INAPP_GROUP_ID = "groupId";
    public static final String COLUMN_INAPP_NAME = "inapp_name";
    public static final String COLUMN_INAPP_LOCKED = "locked";
    public static final String COLUMN_INAPP_AVAILABLE = "available";
}
