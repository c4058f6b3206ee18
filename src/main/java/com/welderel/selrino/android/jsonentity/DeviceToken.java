package com.welderel.selrino.android.jsonentity;

import com.google.gson.annotations.SerializedName;

/**
 * JSON entity holding the device auth token.
 */
public class DeviceToken {

  /**
   * Gson writes mToken under the JSON key "auth_token".
   */
  public DeviceToken(String token) {
    this.mToken = token;
  }
  
  @SerializedName("auth_token")
  public String mToken;
}
