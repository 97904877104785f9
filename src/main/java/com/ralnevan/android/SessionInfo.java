package com.ralnevan.android;

/**
 * The session of this app with the platform: the app credentials given to Ralnevan.initialize and the id of the
 * user logged in (set by LoginController, null while nobody is).
 */
public class SessionInfo {

  /**
   * The consumer key and secret of the app.
   */
  public static class AppCredentials {
    private final String key;
    private final String secret;

    public AppCredentials(String key, String secret) {
      this.key = key;
      this.secret = secret;
    }

    public String getKey() {
      return key;
    }

    public String getSecret() {
      return secret;
    }
  }

  private static SessionInfo instance = null;

  private final AppCredentials appCredentials;
  private String userId = null;

  private SessionInfo(AppCredentials appCredentials) {
    this.appCredentials = appCredentials;
  }

  static void createInstance(AppCredentials appCredentials) {
    instance = new SessionInfo(appCredentials);
  }

  /**
   * @return the instance, or null before Ralnevan.initialize.
   */
  public static SessionInfo getInstance() {
    return instance;
  }

  public AppCredentials getAppCredentials() {
    return appCredentials;
  }

  public synchronized String getUserId() {
    return userId;
  }

  public synchronized void setUserId(String userId) {
    this.userId = userId;
  }
}
