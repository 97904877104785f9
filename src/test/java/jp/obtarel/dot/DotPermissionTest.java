/*
 * Launches Dot without the permissions and follows the dialogs. An explanation appears before any
 * page loads, then the request for two permissions. When both are denied, a dialog follows whose
 * neutral button opens the app's details settings. The second test builds IntentProxyActivity
 * without permission and checks that AsyncTask's executor still runs a fresh task within five
 * seconds.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DotPermissionTest {
    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void withoutPermissionsExplainsThenSendsToSettingsWhenRefusedForGood() {
        Dot dot = DotHost.launch(false);
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(dot.getString(R.string.pre_permission_request_dialog_txt_all), message(explain));
        // While the explanation is up nothing has been loaded into the WebView.
        assertTrue(DotHost.takeLoaded().isEmpty());

        explain.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        DotHost.settle(0);
        String[] asked = shadowOf(dot).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        // The result is fed back with the last request's own code and permission list, both
        // denied, which must lead to the settings dialog.
        dot.onRequestPermissionsResult(shadowOf(dot).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(dot.getString(R.string.permission_denied_dialog_txt_all), message(settings));
        settings.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        DotHost.settle(0);
        // The neutral button is expected to start an activity for the application details settings
        // action.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(dot).getNextStartedActivity().getAction());
    }

    @Test
    public void aFinishedActivityLeavesNoTaskWaitingForThePhonePermission() throws Exception {
        Robolectric.buildActivity(IntentProxyActivity.class).setup(); // no permission; it hands on to Dot and finishes
        CountDownLatch ran = new CountDownLatch(1);
        // AsyncTask.execute uses AsyncTask's shared serial executor, so a task left blocked there
        // by the finished activity would keep the latch from reaching zero.
        AsyncTask.execute(ran::countDown); // the app's next task
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
