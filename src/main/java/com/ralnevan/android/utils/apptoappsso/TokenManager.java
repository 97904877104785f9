package com.ralnevan.android.utils.apptoappsso;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.text.TextUtils;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.sharedkeyvaluestore.LocalValueStore;
import com.ralnevan.android.utils.sharedkeyvaluestore.SharedKeyValueStoreManager;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

import java.util.List;

/**
 * TokenManager class is the local store manager for {@link Token}, which is the type represents the 
 * managed remember me token type.  
 *
 */
public class TokenManager implements LocalValueStore {
  
  /**
   * application context for SharedPreference
   */
  private Context context;
  
  /**
   * key for SharedPreferences that stores remember me token string
   */
  private static final String REMEMBER_ME_TOKEN_KEY = "com.ralnevan.android.utils.apptoappsso.tokenkey";
  
  /**
   * key for SharedPreferences that stores origin bundle id of the token
   */
  private static final String REMEMBER_ME_TOKEN_ORIGIN_KEY = "com.ralnevan.android.utils.apptoappsso.tokenoriginkey";
  
  /**
   * Create a token manager with bound application context for SharedPrefernece
   * @param context app context
   */
  public TokenManager(Context context) {
    this.context = context;
  }
  
  /**
   * Only the remember me token key is handled by this store.
   */
  @Override
  public boolean isSupportedKey(String key) {
    return "remember_me_token".equals(key);
  }
  
  @Override
	public Value convert(Value object) {
		Parcel p = object.toParcel();
		object.setParcel(null, 0);
		Token newToken = new Token(p);
		p.recycle();
		return newToken;
	}

  private SharedPreferences getPreferences() {
    return this.context.getSharedPreferences(
            "com.ralnevan.android.utils.apptoappsso", Context.MODE_PRIVATE);
  }
  
  @Override
  public void store(String key, Value value) {
    if (value != null) {
      if (isSupportedKey(key)) {
        Token toStore = Token.toToken(value);
        if (toStore == null) {
          Logger.error("TokenManager", "Cannot store the value to local due to cast error:" + value.getKey());
        } else {
          SharedPreferences.Editor editor = getPreferences().edit();
          editor.putString(REMEMBER_ME_TOKEN_KEY, toStore.getTokenString());
          editor.putString(REMEMBER_ME_TOKEN_ORIGIN_KEY, toStore.getOrigin());
          editor.commit();
        }
      }
    }
  }
  
  @Override
  public Value fetch(String itemKey) {
    return this.getToken(itemKey);
  }

  /**
   * Returns the token stored at local platform, or null if the key is not handled here.
   * @return locally stored token
   */
  public Token getToken(String itemKey) {
    Token token = null;
    if (isSupportedKey(itemKey)) {
      String tokenStr = getPreferences().getString(REMEMBER_ME_TOKEN_KEY, "");
      String origin = getPreferences().getString(REMEMBER_ME_TOKEN_ORIGIN_KEY, "");
      token = new Token(tokenStr, origin);
    }
    return token;
  }
  
  @Override
  public void remove(String itemKey) {
    if (isSupportedKey(itemKey)) {
      SharedPreferences.Editor editor = getPreferences().edit();
      editor.remove(REMEMBER_ME_TOKEN_KEY);
      editor.remove(REMEMBER_ME_TOKEN_ORIGIN_KEY);
      editor.commit();
    }
  }
  
  /**
   * A helper func to request source app candidates.
   * @param manager SharedKeyValueStoreManager instance
   * @param callback ValueCallback instance
   */
  public static void requestSourceAppCandidates(SharedKeyValueStoreManager manager, SharedKeyValueStoreManager.ValueCallback callback) {
    List<String> appList = new RecentAppsStore().readRecentApps();
    appList.remove(ActivityStorage.getInstance().getActivity().getPackageName());
    Logger.verbose("TokenManager", "sourceAppCandidates:" + appList.size());
    if (appList.isEmpty()) {
      if (callback != null) {
        callback.onResult(null);
      }
    } else {
      manager.fetchValue("remember_me_token", appList, callback);
    }
  }
  
  /**
   * A helper func to save remember me token.
   * @param manager SharedKeyValueStoreManager instance
   * @param rememberMeToken the token string to save
   */
  public static void saveRememberMeToken(SharedKeyValueStoreManager manager, String rememberMeToken) {
    if (TextUtils.isEmpty(rememberMeToken)) {
      Logger.warn("TokenManager", "Cannot store null string as remember me token.");
    } else {
      String currentApp = ActivityStorage.getInstance().getActivity().getPackageName();
      Token token = new Token();
      token.setTokenString(rememberMeToken);
      token.setOrigin(currentApp);
      Logger.verbose("TokenManager", "start saving remember me token:***:" + token.getOrigin());
      manager.storeValue("remember_me_token", token);
      Logger.verbose("TokenManager", "finished saving remember me token, start updating recent apps list.");
      (new RecentAppsStore()).addRecentApp(currentApp);
      Logger.verbose("TokenManager", "finished updating recent apps list.");
    }
  }
  
  /**
   * a helper func to delete remember me token from container apps when user logout.
   * @param manager SharedKeyValueStoreManager instance
   */
  public static void removeRememberMeToken(SharedKeyValueStoreManager manager) {
    Logger.verbose("TokenManager", "start removing local remember me token");
    manager.removeLocalValue("remember_me_token");
    Logger.verbose("TokenManager", "finished removing remember me token, start updating recent apps list.");
    Logger.verbose("TokenManager", "finished updating recent apps list.");
  }
  
}
