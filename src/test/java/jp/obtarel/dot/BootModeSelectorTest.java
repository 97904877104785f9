/*
 * Checks that choosing an entry in BootModeSelector's list dialog sets the boot mode and loads the
 * start page, and that a cancel starts the selector again. The selector's result intent is handed
 * to Dot.onActivityResult under request code 8007, the way Dot receives it.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.android.sphybrid.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BootModeSelectorTest {
    @Test
    public void theChosenModeBootsAndACancelReopensTheSelector() {
        Dot dot = DotHost.launch(true);
        Activity selector = Robolectric.buildActivity(BootModeSelector.class).setup().get();
        // Picks entry 1. The selector puts the choice in its result intent and finishes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chosen = shadowOf(selector).getResultIntent();
        assertTrue(selector.isFinishing());

        dot.onActivityResult(8007, Activity.RESULT_OK, chosen);
        // Entry 1 of bootModes is now the boot mode, and a URL containing the start page was
        // loaded.
        assertEquals(dot.getResources().getStringArray(R.array.bootModes)[1], AppConfig.getBootMode());
        assertTrue(DotHost.takeLoaded().contains(AppConfig.getStartPageURL()));

        // A cancelled result with no intent starts the selector again for a result.
        dot.onActivityResult(8007, Activity.RESULT_CANCELED, null);
        assertEquals(BootModeSelector.class.getName(),
                shadowOf(dot).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
