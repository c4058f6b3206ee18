package com.welderel.selrino.android.jsonentity;

import com.google.gson.annotations.SerializedName;

/**
 * JSON entity corresponding to a ticket object in PM app service.
 */
public class Ticket {
  
  /**
   * Possible values of mStatus.
   */
  public static final int RESPONSE_IN_PROGRESS = 0;
  public static final int RESPONSE_SUCCESS = 1;
  public static final int RESPONSE_FAIL = 2;
    
  @SerializedName("id")
  public long mId;
  
  @SerializedName("status")
  public int mStatus;
  
  /**
   * Timestamps are kept as the raw strings from the server.
   */
  @SerializedName("created_at")
  public String mCreatedAt;
  
  @SerializedName("updated_at")
  public String mUpdatedAt;
  
}
