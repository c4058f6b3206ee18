/*
 * Wraps account data for Gson serialisation. The constructor fills an inner User whose fields map
 * to snake_case JSON names. That object is nested under the "mobile_user" key, giving e.g.
 * {"mobile_user":{"profile_id":3,"email":...}}.
 */
package com.welderel.selrino.android.jsonentity;

import com.google.gson.annotations.SerializedName;

/**
 * JSON entity wrapping the data of a mobile user account.
 */
public class MobileUser {

  public MobileUser(int profileId, String email, String password, String passwordConfirmation, String originalUserToken) {
    this.mUser = new User();
    this.mUser.mProfileId = profileId;
    this.mUser.mEmail = email;
    this.mUser.mPassword = password;
    this.mUser.mPasswordConfirm = passwordConfirmation;
    this.mUser.mOriginalUserToken = originalUserToken;
  }
  
  /**
   * Non-static inner class, so each User belongs to an enclosing MobileUser instance.
   */
  class User {

    @SerializedName("profile_id")
    public int mProfileId;
    
    @SerializedName("email")
    public String mEmail;
    
    @SerializedName("password")
    public String mPassword;
    
    @SerializedName("password_confirmation")
    public String mPasswordConfirm;
    
    @SerializedName("original_user_token")
    public String mOriginalUserToken;
  }
  
  @SerializedName("mobile_user")
  public User mUser;
}
