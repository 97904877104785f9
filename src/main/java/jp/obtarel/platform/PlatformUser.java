package jp.obtarel.platform;

import com.ralnevan.android.social.User;

/**
 * Wraps a platform user; the getters read through to it.
 */
public class PlatformUser {
    public User User;

    public PlatformUser(User user) {
        User = user;
    }

    public String getId() {
        return User.getId();
    }
}
