/*
 * Drives the Twitter token, screen-name, posting and clearing commands through a launched Dot,
 * checking each callCallback reply and the statuses that DotHost.twitter's server received.
 * Authorization goes through a browser intent whose URL the test follows itself. Posts are
 * confirmed or cancelled by clicking the latest dialog's buttons.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.twitter.TwitterStandIn;

/** Twitter commands through the page, against the Twitter stand-in the app's settings name. */
@RunWith(RobolectricTestRunner.class)
public class TwitterCommandsTest {
    @Test
    public void authorizeReadPostAndClear() throws Exception {
        TwitterStandIn twitter = DotHost.twitter("tw_player");
        try {
            run(twitter);
        } finally {
            // The finally block stops the Twitter server even when an assertion in run fails.
            twitter.stop();
        }
    }

    private void run(TwitterStandIn twitter) throws Exception {
        Dot dot = DotHost.launch(true);
        // Before authorization there is no token, and the screen name comes back with success
        // false and an empty name.
        assertEquals("[callCallback(1, {\"hasToken\":false});]", command(dot, "hasTwitterAccessToken{\"callback\":1}"));
        assertEquals("[callCallback(2, {\"success\":false, \"name\":\"\"});]", command(dot, "getTwitterScreenName{\"callback\":2}"));

        // No token: the browser opens the authorization page; its redirect comes back through IntentProxyActivity.
        assertEquals("[]", command(dot, "storeTwitterAccessToken{\"callback\":3}"));
        // Storing a token with none present starts an ACTION_VIEW intent. DotHost.browse follows
        // its URL, and callback 3 is only answered after that redirect, which is why the test
        // waits for one reply.
        Intent browser = DotHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        DotHost.browse(browser.getDataString());
        assertEquals("[callCallback(3, {\"success\":true});]", DotHost.replies(1).toString());
        // Once a token is held, storing it again succeeds at once and opens no browser.
        assertEquals("[callCallback(5, {\"success\":true});]", command(dot, "storeTwitterAccessToken{\"callback\":5}"));
        assertEquals("[callCallback(6, {\"success\":true, \"name\":\"tw_player\"});]", DotHost.command(dot, "nativefn:getTwitterScreenName{\"callback\":6}", 1).toString());

        // The dialog posts the text and URL, with the image; the same status again fails; cancel gives errorCode 1.
        File image = File.createTempFile("shot", ".png");
        // Writing three bytes makes the recorded media read "3 bytes".
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        String post = "postToSocialService{\"service\":\"twitter\",\"text\":\"Hi\",\"url\":\"http://localhost/x\",\"imageURL\":\""
                + image.toURI() + "\",\"callback\":";
        // The positive button posts "Hi" plus the URL, with the image attached.
        assertEquals("[callCallback(7, {\"done\":true});]", press(dot, post + "7}", DialogInterface.BUTTON_POSITIVE));
        assertEquals("[Hi http://localhost/x [media " + image.getName() + ", 3 bytes]]", twitter.statuses().toString());
        // Posting the identical status a second time gives errorCode 2, and the negative button
        // gives errorCode 1. Neither adds a status, as the size check of 1 shows.
        assertEquals("[callCallback(8, {\"done\":false, \"errorCode\":2});]", press(dot, post + "8}", DialogInterface.BUTTON_POSITIVE));
        assertEquals("[callCallback(9, {\"done\":false, \"errorCode\":1});]", press(dot, post + "9}", DialogInterface.BUTTON_NEGATIVE));
        assertEquals(1, twitter.statuses().size());

        command(dot, "clearTwitterAccessToken{}");
        // After clearing, hasToken is false again.
        assertEquals("[callCallback(10, {\"hasToken\":false});]", command(dot, "hasTwitterAccessToken{\"callback\":10}"));
    }

    private static String command(Dot dot, String command) {
        return DotHost.command(dot, "nativefn:" + command).toString();
    }

    /**
     * The reply comes only after the dialog button is clicked, so the command's own reply is
     * ignored and one later reply is awaited.
     */
    private static String press(Dot dot, String command, int button) {
        command(dot, command);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        return DotHost.replies(1).toString();
    }
}
