/*
 * Holds the category table's name and column names as constants for building queries, and one
 * row's values in the matching public fields.
 */
package com.welderel.selrino.android.database.entity.internal;

/**
 * Row of the category table.
 */
public class Category {

    public static final String TABLE = "category";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String COVER_URL = "cover_url";
    public static final String WEIGHT = "weight";

    public long id;
    public String name;
    public String cover_url;
    public int weight;
}
