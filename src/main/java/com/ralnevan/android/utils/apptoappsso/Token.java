package com.ralnevan.android.utils.apptoappsso;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

/**
 * Token represents the remember me token managed in the SDK
 */
public class Token extends Value {

  /**
   * Creator to make Token parcelable.
   */
  public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {
    @Override
    public Token createFromParcel(Parcel in) {
      return new Token(in);
    }

    @Override
    public Token[] newArray(int size) {
      return new Token[size];
    }
  };

  /**
   * Create Token from Parcel
   * 
   * @param in
   */
  protected Token(Parcel in) {
    super(in);
    tokenString = in.readString();
    Logger.verbose(LOG_TAG, "create from parcel:***");
    origin = in.readString();
    Logger.verbose(LOG_TAG, "create from parcel:" + origin);
  }
  
  /**
   * Create Token with string and origin.
   */
  public Token(String tokenString, String origin) {
    super();
    this.key = "remember_me_token";
    this.tokenString = tokenString;
    this.origin = origin;
  }
  
  /**
   * Create an empty Token.
   */
  public Token() {
    super();
    this.key = "remember_me_token";
  }

  /**
   * Downcast the Value object to a Token; null if it is not a Token.
   */
  public static Token toToken(Value val) {
    Token storeValue = null;
    try {
      storeValue = (Token) val;
    } catch (ClassCastException e) {
      Logger.warn(LOG_TAG, "Caannot downcast Value to Token.", e);
    }
    return storeValue;
  }
  
  /**
   * @return true if neither the token string nor the origin is empty.
   */
  @Override
  public boolean isValid() {
    return !TextUtils.isEmpty(getTokenString()) && !TextUtils.isEmpty(getOrigin());
  }
  
  /**
   * the log tag
   */
  private static final String LOG_TAG = "Token";
  
  /**
   * The internal string rep of the token
   */
  private String tokenString = "";
  
  /**
   * The origin bundle id where the token was fetched from
   */
  private String origin = "";

  public void setTokenString(String tokenString) {
    this.tokenString = tokenString;
  }

  public void setOrigin(String origin) {
    this.origin = origin;
  }

  /**
   * @return the token string rep
   */
  public String getTokenString() {
    return tokenString;
  }

  /**
   * @return the origin bundle id where the token was fetched from
   */
  public String getOrigin() {
    return origin;
  }

  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    Logger.verbose(LOG_TAG, "write to parcel:***");
    dest.writeString(tokenString);
    Logger.verbose(LOG_TAG, "write to parcel:" + origin);
    dest.writeString(origin);
  }

}
