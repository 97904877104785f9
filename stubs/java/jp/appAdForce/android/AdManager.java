/*
 * Stand-in for the F.O.X SDK's AdManager (the SDK is not available here): the conversions it would
 * send are recorded (see Records).
 */
package jp.appAdForce.android;

import android.content.Context;
import android.content.Intent;

public class AdManager {
    final Context context;

    public AdManager(Context context) {
        this.context = context;
    }

    /** Install conversion: the measurement URL and the advertising id. */
    public void sendConversion(String url, String advertisingId) {
        Records.add(context, "sendConversion", "url", url, "advertisingId", advertisingId);
    }

    /** Re-engagement conversion: only a launch from a link (a VIEW intent with a URL) is one. */
    public void sendReengagementConversion(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Records.add(context, "sendReengagementConversion", "url", intent.getData().toString());
        }
    }
}
