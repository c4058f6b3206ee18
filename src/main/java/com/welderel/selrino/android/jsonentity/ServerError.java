package com.welderel.selrino.android.jsonentity;

import com.google.gson.annotations.SerializedName;

/**
 * JSON entity corresponding to an error return object from the PM server.
 */
public class ServerError {
  /**
   * Gson reads the server's "error" field into this.
   */
  @SerializedName("error")
  public String mErrorMessage;
}
