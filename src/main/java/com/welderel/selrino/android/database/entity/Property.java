package com.welderel.selrino.android.database.entity;

import java.util.ArrayList;

/**
 * A point of interest ("property") of the POI database. mDistance is in metres, -1 when unknown;
 * mPicture is relative to content/poi/.
 */
public class Property {

    public int mId;
    public String mName;
    public String mDescription;
    public String mPicture;
    /**
     * -1 means unknown. getSortedProperties overwrites it only when a current location is given.
     */
    public float mDistance = -1;
    public String mCategory;
    public int mRating;
    public double mLat;
    public double mLng;
    /**
     * Both stay null unless getPropertyDetailsById fills them. The list queries never set them.
     */
    public PropertyDetails mDetails;
    public ArrayList<PropertySemantics> mSemantics;

    /**
     * Address and contact block of a property.
     */
    public static class PropertyDetails {
        public String mStreet;
        public String mHouseNr;
        public String mPostalCode;
        public String mCity;
        public String mPhone;
        public String mEmail;
        public String mWeb;
    }

    /**
     * A named fact about a property, with an optional rating (0 or less: none).
     */
    public static class PropertySemantics {
        public String mName;
        public String mContent;
        public int mRating;
    }
}
