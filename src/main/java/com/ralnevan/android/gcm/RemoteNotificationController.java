/*
 * Connects the app to GCM: it fetches and stores the registration token, and turns incoming
 * message bundles into either a status-bar notification or a call to the registered listener.
 * State lives in static fields (contexts, sender id, listener, client), so createInstance must run
 * before token requests and stored-ID lookups can work. An optional client gets first refusal at
 * each stage: it can claim a registration or a message by returning true, and it may adjust any
 * notification before it is posted. Token fetching and icon download run on AsyncTask threads,
 * while message handling and notification building run on the main thread.
 */
package com.ralnevan.android.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.google.android.gms.iid.InstanceID;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationController {
    private static final String TAG = "RemoteNotificationController";
    /**
     * Single instance. The fields below are static, so static methods share them and later
     * createInstance calls replace them.
     */
    private static RemoteNotificationController instance = null;

    private static Context appContext = null;
    private static Context messageContext = null;

    private static String senderId = null;
    private static RemoteNotification.RemoteNotificationListener listener = null;
    private static RemoteNotification.RemoteNotificationClient client = null;

    /**
     * Action of the local broadcast sent after a token is saved. It is built from the class name,
     * giving "com.ralnevan.android.gcm.RemoteNotificationController.Result".
     */
    public static String getResultAction() {
        return RemoteNotificationController.class.getCanonicalName() + ".Result";
    }

    public static void setListener(RemoteNotification.RemoteNotificationListener l) {
        listener = l;
    }

    public static void setClient(RemoteNotification.RemoteNotificationClient c) {
        client = c;
    }

    /**
     * Only the first call constructs. Later calls keep the same instance but overwrite the context
     * and sender id used by later token requests.
     */
    public static void createInstance(
            final Context context,
            final String senderId) {
        if (instance == null) {
            instance = new RemoteNotificationController(context, senderId);
        }
        else {
            appContext = context;
            RemoteNotificationController.senderId = senderId;
        }
    }

    /**
     * Returns null with a warning before createInstance has run, so callers must check, as the
     * refresh service does.
     */
    public static RemoteNotificationController getInstance() {
        if (instance == null) {
            Logger.warn(TAG, "instance is null. please use the after createInstance method.");
        }

        return instance;
    }

    private RemoteNotificationController(
            final Context context,
            final String senderId) {
        appContext = context;
        RemoteNotificationController.senderId = senderId;
    }

    public void refreshRegistration() {
        requestToken();
    }

    /**
     * Fetches the token for the stored sender id off the main thread. Any failure is logged and
     * yields null, which onPostExecute ignores, as it does an empty token. On the main thread the
     * token is wrapped in a registration intent under "registration_id". If there is no client, or
     * the client returns false, the token is saved and broadcast through onTokenReceived.
     */
    public void requestToken() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(final Void... params) {
                String token = null;
                try {
                    InstanceID instanceID = InstanceID.getInstance(appContext);
                    token = instanceID.getToken(senderId, "GCM", null);
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                }
                return token;
            }

            @Override
            protected void onPostExecute(final String token) {
                if (token != null && !token.isEmpty()) {
                    Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
                    intent.putExtra("registration_id", token);

                    if (client == null || !client.handleRegistration(appContext, intent)) {
                        onTokenReceived(appContext, token);
                    } else {
                        Logger.verbose(TAG, "RemoteNotificationClient.handleRegistration is invoked and returns true:"+client+":"+appContext+":"+intent);
                    }
                }
            }
        }.execute(null, null);
    }

    /**
     * The context is kept in a static field, so later steps use whichever context arrived last.
     * Work is posted to the main looper because notification building and listener calls follow
     * from here.
     */
    public static void handleGcmMessage(final Context context, final String from, final Bundle dataBundle) {
        messageContext = context;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
                intent.putExtras(dataBundle);

                // The client sees the message first. The message type is checked and the message
                // routed only when the client is absent or declines it.
                if (client == null || !client.handleMessage(messageContext, intent)) {
                    String messageType = (String) intent.getExtras().get("message_type");

                    // Notices of deleted pending messages are dropped without routing.
                    if (messageType != null && messageType.equals("deleted_messages")) {
                        // The GCM server notified your app when it deleted pending messages.
                    } else {
                        routeMessage(messageContext, intent);
                    }
                } else {
                    Logger.verbose(TAG, "RemoteNotificationClient.handleMessage is invoked and returns true:"+client+":"+messageContext+":"+intent);
                }
            }
        });
    }

    /**
     * Returns "" when createInstance has not supplied a context or no token has been saved. It
     * reads the same preference file and key that saveRegistrationId writes.
     */
    public static String getStoredRegistrationId() {
        String registrationId = "";
        if (appContext != null) {
            registrationId = appContext.getSharedPreferences("com.google.android.c2dm",
                    Context.MODE_PRIVATE).getString("dm_registration", "");

            if (registrationId.length() > 0) {
                Logger.verbose(TAG, "Got stored GCM registration key.");
            } else {
                Logger.verbose(TAG, "No stored GCM registration key to be recovered.");
            }
        } else {
            Logger.verbose(TAG, "Context == null");
        }

        return registrationId;
    }

    protected static void saveRegistrationId(final Context context, final String registrationId) {
        final SharedPreferences prefs =
                context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dm_registration", registrationId);
        // commit writes synchronously, so the value is stored before the broadcast tells listeners
        // that registration finished.
        editor.commit();

        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(getResultAction()).putExtra("event_type",
                        "REGISTRATION"));

        Logger.verbose(TAG, "GCM registration key set");
    }

    public static void showNotification(
            final Context context,
            final Intent intent) {

        CharSequence title = "";

        // Uses the application label as the title. Any lookup failure leaves an empty title
        // instead of aborting the notification.
        try {
            title = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)
                != null
                ? context.getPackageManager().getApplicationLabel(context
                        .getPackageManager().getApplicationInfo(context.getPackageName(), 0))
                : "";
        } catch (final Exception e) {
            e.printStackTrace();
            title = "";
        }

        RemoteNotificationPayload payload = parsePayload(intent);

        // Setup the Notification Content
        String tickerText = payload.getMessage();
        String contentText = payload.getMessage();
        // Looks for a drawable named icon, then one named app_icon. getIdentifier returns 0 when a
        // name is absent, and with neither drawable the method posts nothing.
        int icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());

        if (icon == 0) {
            icon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        }

        if (icon > 0) {
            Intent clickIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            clickIntent.putExtra("message", payload.getMessage());

            // build json extras content string for the app launcher
            final Map<String, String> extras = payload.getExtras();
            // Extras are packed into one JSON string, e.g. {"a":"1"}, so the launched activity
            // receives them as a single "extras" extra next to "message".
            try {
                JSONObject obj = new JSONObject();
                for (String key : extras.keySet()) {
                    obj.put(key, extras.get(key));
                }

                clickIntent.putExtra("extras", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The request code comes from the current time in milliseconds truncated to int.
            // Successive notifications thus get different PendingIntents, and FLAG_UPDATE_CURRENT
            // does not overwrite the extras of one already shown.
            int random = (int) System.currentTimeMillis();
            PendingIntent pending =
                    PendingIntent.getActivity(context, random, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Style
            String style = payload.getStyle();
            // View ids in the app's custom layouts. Each is 0 when the app defines none, which
            // disables the custom layout below.
            int largeIconType = context.getResources().getIdentifier("notification_image",
                    "id", context.getPackageName());
            int largeTextType = context.getResources().getIdentifier("notification_title",
                    "id", context.getPackageName());
            int contentTextType = context.getResources().getIdentifier("notification_text",
                    "id", context.getPackageName());
            int contentTimeType = context.getResources().getIdentifier("notification_time",
                    "id", context.getPackageName());
            int applyCustomTemplateType = 0;
            String contentTime = "";
            // check style and decide
            if ("largeIcon".equals(style)) {
                applyCustomTemplateType =
                        context.getResources().getIdentifier("notification_largeicon",
                                "layout", context.getPackageName());
                contentTime =
                        DateFormat.getInstance().format(new Date());
            } else {
                applyCustomTemplateType = context.getResources().getIdentifier("notification_normal",
                        "layout", context.getPackageName());
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
                contentTime = sdf.format(new Date(System.currentTimeMillis()));
            }

            // build notification
            Notification n;
            // On API 26 and later the builder is bound to a channel whose id is the package name,
            // and postNotification creates that channel before notifying.
            if (Build.VERSION.SDK_INT >= 26) {
                Notification.Builder builder = new Notification.Builder(context, context.getPackageName());
                builder.setContentTitle(title)
                        .setContentText(contentText)
                        .setTicker(tickerText)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pending)
                        .setAutoCancel(true)
                        .setSmallIcon(icon);
                n = builder.build();
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setTicker(tickerText)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setContentText(contentText)
                        .setContentIntent(pending)
                        .setAutoCancel(true);
                n = builder.build();
            }

            // Use the custom layout in case it is available
            if (Build.VERSION.SDK_INT >= 9 &&
                    applyCustomTemplateType > 0 &&
                    largeIconType > 0 &&
                    largeTextType > 0 &&
                    contentTextType > 0 &&
                    contentTimeType > 0 &&
                    (payload.getIconUrl() != null && payload.getIconUrl().length() > 0 || "largeIcon".equals(payload.getStyle()))) {
                // The custom layout is applied only when all five resources exist and the payload
                // has either an icon URL or the largeIcon style.
                final RemoteViews views = new RemoteViews(context.getPackageName(), applyCustomTemplateType);
                views.setTextViewText(largeTextType, title);
                views.setTextViewText(contentTextType, contentText);
                views.setTextViewText(contentTimeType, contentTime);
                // Clears default sound, vibration and lights for the custom-layout case.
                n.defaults = 0;
                n.contentView = views;
                // Clear all on click
                n.flags |= Notification.FLAG_AUTO_CANCEL;
                // With an icon URL, the download runs on a background thread. onPostExecute, on
                // the main thread, fills the image view with the bitmap or the app icon and then
                // posts.
                if (payload.getIconUrl() != null && payload.getIconUrl().length() != 0) {
                    final int fallbackIcon = icon;
                    new BitmapDownloadTask() {
                        @Override
                        protected void onPostExecute(final Bitmap result) {
                            applyBitmap(result);
                        }
                        protected void applyBitmap(final Bitmap bitmap) {
                            if (bitmap != null) {
                                views.setImageViewBitmap(largeIconType, bitmap);
                            }
                            else {
                                views.setImageViewResource(largeIconType, fallbackIcon);
                            }

                            postNotification(context, n, payload.getCollapseKey(), intent);
                        }
                    }.execute(payload.getIconUrl());
                    // Returns so the notification is posted only once, by the download callback.
                    return;
                } else {
                    // Without a URL, the largeIcon style shows the app icon in the image slot.
                    views.setImageViewResource(largeIconType, icon);
                }
            }
            postNotification(context, n, payload.getCollapseKey(), intent);
        }
    }

    /**
     * Returns the default when the key is missing or its value is not a String, since
     * Bundle.getString gives null in both cases.
     */
    private static String getExtraOrDefault(
            final Bundle extras,
            final String key,
            final String defaultValue) {
        final String value = extras.getString(key);
        return (value != null) ? value : defaultValue;
    }

    /**
     * Missing keys fall back to defaults: style becomes "normal" and the rest become empty. The
     * "extras" value must be a JSON object string, and each of its values is converted with
     * optString, e.g. {"n":5} maps n to "5". If the string fails to parse, the payload gets an
     * empty map.
     */
    public static RemoteNotificationPayload parsePayload(
            final Intent intent) {
        final Bundle extras = intent.getExtras();

        // get the values using the payload keys
        final String message = getExtraOrDefault(extras, "message", "");
        final String style = getExtraOrDefault(extras, "style", "normal");
        final String sound = getExtraOrDefault(extras, "sound", "");
        final String collapseKey = getExtraOrDefault(extras, "collapseKey", "");
        final String iconUrl = getExtraOrDefault(extras, "iconUrl", "");
        final Map<String, String> parsedNotificationExtras = new HashMap<String, String>();

        final RemoteNotificationPayload parsedNotification = new RemoteNotificationPayload(message);
        parsedNotification.setStyle(style);
        parsedNotification.setCollapseKey(collapseKey);
        parsedNotification.setIconUrl(iconUrl);
        parsedNotification.setSound(sound);

        try {
            final JSONObject key_values = new JSONObject(getExtraOrDefault(extras, "extras", "{}"));
            final Iterator<String> iterator = key_values.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                final String value = key_values.optString(key);

                if (value != null) {
                    parsedNotificationExtras.put(key, value);
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        parsedNotification.setExtras(parsedNotificationExtras);
        return parsedNotification;
    }

    /**
     * Ignores a null token; otherwise it persists the token, which also sends the registration
     * broadcast.
     */
    private void onTokenReceived(final Context context, final String token) {
        if (token != null) {
            saveRegistrationId(context, token);
            Logger.debug(TAG, "Registration ID set: " + token);
        }
    }

    /**
     * With no current activity the message becomes a status-bar notification. Otherwise it goes to
     * the listener and is dropped if no listener is set.
     */
    private static void routeMessage(final Context context, final Intent intent) {
        Activity launchedActivity = (Activity) Ralnevan.getCurrentActivity();

        if (launchedActivity == null) {
            // Show notification in status bar.
            showNotification(context, intent);
        } else {
            // App is in foreground, so hand the message to the notification
            // listener
            dispatchToListener(context, intent);
        }
    }

    private static void postNotification(
            final Context context,
            final Notification notification,
            final String collapseKey,
            final Intent intent) {
        // The client may change the notification before it is shown.
        if (client != null) {
            client.tweakNotification(notification, context, intent);
            Logger.verbose(TAG, "RemoteNotificationClient.tweakNotification is invoked:"+notification+":"+client+":"+context+":"+intent);
        }

        NotificationManager manager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channel on each post is harmless because the system keeps an existing
        // channel with the same id. That id matches the one given to the builder.
        if (Build.VERSION.SDK_INT >= 26) {
            PackageManager pm = context.getPackageManager();
            CharSequence appLabel = context.getApplicationInfo().loadLabel(pm).toString();
            NotificationChannel channel =
                    new NotificationChannel(
                            context.getPackageName(),
                            appLabel,
                            NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        // The tag is the collapse key with the fixed id 1. A notification with the same collapse
        // key replaces the earlier one, while different keys stack.
        manager.notify(collapseKey, 1, notification);
    }

    private static void dispatchToListener(
            final Context context,
            final Intent intent) {
        if (listener != null) {
            listener.handleReceive(context, intent);
        }
    }

    /**
     * Downloads and decodes the first URL. It returns null on any failure, including a malformed
     * URL or an undecodable stream, and the subclass decides on the main thread what to show
     * instead.
     */
    private static class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(final String... addresses) {
            Bitmap bitmap = null;
            try {
                URL tempUrl = new URL(addresses[0]);
                HttpURLConnection tempConnection = (HttpURLConnection) tempUrl.openConnection();
                tempConnection.setDoInput(true);
                tempConnection.connect();
                InputStream input = tempConnection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                tempConnection.disconnect();
            } catch (MalformedURLException m) {
                Logger.error(TAG, "Image URL is malformed: " + addresses[0]);
                m.printStackTrace();
            } catch (Exception e) {
                Logger.error(TAG, "Image not found at URL: " + addresses[0]);
                e.printStackTrace();
            }
            return bitmap;
        }
    }
}
