package com.welderel.selrino.android.database.entity.internal;

/**
 * Row of the specialinterests table: a publisher link shown on the sharing screen. Bit 0 of
 * mAction set opens mUri outside the app.
 */
public class SpecialInterests {

    public static final String TABLE = "specialinterests";

    public long mId;
    public String mName;
    public String mIconUri;
    /**
     * Test bit 0 with mAction & 1. A value of 3 also opens mUri outside the app.
     */
    public int mAction;
    public String mUri;
}
