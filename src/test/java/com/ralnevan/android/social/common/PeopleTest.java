package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.Error;
import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.social.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.platform.PlatformServer;

/** People.getCurrentUser against the platform server: the user this device logged in as on the login page. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
  private PlatformServer server;
  private Object answer;

  @Before
  public void start() throws Exception {
    server = PlatformHost.start();
    PlatformHost.initialize();
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void currentUserIsTheOneLoggedInOnThisDevice() throws Exception {
    assertEquals(401, ((Error) currentUser()).getCode());
    assertTrue(PlatformHost.login("u1").endsWith("/login_complete"));
    assertEquals("u1", ((User) currentUser()).getId());
  }

  private Object currentUser() {
    answer = null;
    People.getCurrentUser(null, new People.OnGetUserComplete() {
      @Override
      public void onSuccess(User user) {
        answer = user;
      }

      @Override
      public void onError(Error error) {
        answer = error;
      }
    });
    PlatformHost.await(() -> answer != null);
    return answer;
  }
}
