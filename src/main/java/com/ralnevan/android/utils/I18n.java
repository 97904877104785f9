package com.ralnevan.android.utils;

import java.util.HashMap;
import java.util.Locale;

/**
 * The SDK's texts are written in Japanese; translate() gives them in the device's language. Japanese, and any
 * language or text without a translation here, gets the Japanese text.
 */
public final class I18n {

  private static final HashMap<String, String> ENGLISH = new HashMap<String, String>();
  static {
    ENGLISH.put("端末に該当アプリが設置されていません。", "The app is not installed on this device.");
    ENGLISH.put("ログアウトしますか？", "Do you want to log out?");
    ENGLISH.put("ログアウト", "Log out");
    ENGLISH.put("キャンセル", "Cancel");
    ENGLISH.put("閉じる", "Close");
    ENGLISH.put("ニックネーム登録", "Nickname registration");
    ENGLISH.put("ニックネームを入力してください。", "Please enter your nickname.");
    ENGLISH.put("登録", "Register");
  }

  private I18n() {
  }

  public static String translate(String source) {
    if (source == null || "ja".equals(Locale.getDefault().getLanguage())) {
      return source;
    }
    String translated = ENGLISH.get(source);
    return (translated != null) ? translated : source;
  }
}
