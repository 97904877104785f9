/*
 * Schedules, shows and clears local notifications through AlarmManager and NotificationManager.
 * callLocalNotification sets an alarm whose broadcast comes back to onReceive, which rebuilds the
 * notification from the same extras. Tapping that notification opens Dot with an action starting
 * with showNotifActionHeda. fromOnCreate or fromOnNewIntent then read that intent and remove one
 * notification or all of them, according to the flags carried along. The notification id is
 * appended to both action strings, so each id gets its own alarm and its own tap intent.
 */
package jp.obtarel.dot;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.ralnevan.android.sphybrid.utils.Log;

import java.util.Calendar;

public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "LocalNotificationReceiver";
    /**
     * Prefix of the tap intent's action; showNotification appends the notification id.
     */
    public static final String showNotifActionHeda = "jp.obtarel.dot.Dot.showNotification.";
    /**
     * Prefix of the alarm broadcast's action; callLocalNotification and cancelLocalNotification
     * both build it with the same id so that they match.
     */
    public static final String timerNotifActionHeda = "jp.obtarel.dot.Dot.callNotification.";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception here is swallowed, including one from a missing action or missing extras,
        // and it is logged only when debug logging is on.
        try{
            // アラームで起動するデータを取得
            Bundle bundle = intent.getExtras();
            String action = intent.getAction();
            String command = bundle.getString("command");

            if(action.startsWith(timerNotifActionHeda) && command != null && command.equals("showNotification")){
                // データの取得
                String tickerText = bundle.getString("tickerText");
                String title = bundle.getString("title");
                String message = bundle.getString("message");
                // getInt and getBoolean return 0 and false when the key is absent, so a sender
                // that omits a flag gets the default behaviour.
                int iconBadgeNumber = bundle.getInt("iconBadgeNumber");
                int id = bundle.getInt("id");
                boolean isRemoveNotify = bundle.getBoolean("isRemoveNotify");
                boolean isRemoveAllNotify = bundle.getBoolean("isRemoveAllNotify");
                
                // All the values from the alarm are passed on unchanged, so the tap intent carries
                // the same removal flags.
                showNotification(context, id, tickerText, title, message, iconBadgeNumber, isRemoveNotify, isRemoveAllNotify);
            } else if(Log.isShowDebugLog()){
                Log.i(TAG, "unnown command");
            }
        } catch (Exception e){
        	if(Log.isShowDebugLog()){
        		Log.e(TAG, e.toString());
        	}
        }
    }
    
    private void showNotification(Context context, int id, String tickerText, String title, String message, int iconBadgeNumber, boolean isRemoveNotify, boolean isRemoveAllNotify){
    	NotificationManager mManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent;
        PendingIntent pi;
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(context);
        long when = 0;
        
        // 通知システムが選択された場合のIntentを設定
        intent = new Intent(context, Dot.class);
        // Every PendingIntent here uses request code 0, and intent matching ignores extras, so the
        // per-id action is what keeps different notifications from sharing one tap intent.
        intent.setAction(showNotifActionHeda + Integer.toString(id));
        intent.putExtra("command", "showNotification");
        intent.putExtra("tickerText", tickerText);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("iconBadgeNumber", iconBadgeNumber);
        intent.putExtra("id", id);
        intent.putExtra("isRemoveNotify", isRemoveNotify);
        intent.putExtra("isRemoveAllNotify", isRemoveAllNotify);
        // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same action, so a tap
        // always delivers the newest extras.
        pi = PendingIntent.getActivity(context, 0, intent,
        		PendingIntent.FLAG_CANCEL_CURRENT);
        
        // タップ時のIntentを設定
        builder.setContentIntent(pi);
        // アイコンを設定
        builder.setSmallIcon(context.getResources().getIdentifier("icon" , "drawable", context.getPackageName()));
        // 時間を設定
        when = System.currentTimeMillis(); 
        // The timestamp shown is the moment the alarm fires, not the scheduled time passed to
        // callLocalNotification.
        builder.setWhen(when);
        // ティッカーテキスト
        builder.setTicker(tickerText);
        // タイトルとメッセージ
        builder.setContentTitle(title);
        // setNumber shows iconBadgeNumber as the count on the notification.
        builder.setContentText(message);
        // iconBadgeNumberを設定
        builder.setNumber(iconBadgeNumber);
        
        // NotifactionをNotifactionManagerに送信
        mManager.notify(id, builder.build());
    }
    
    // 通知をあげる関数
    public static void callLocalNotification(Dot dot, long time, int id ,String tickerText, String title, String message, int iconBadgeNumber, boolean isRemoveNotify, boolean isRemoveAllNotify){
    	// インテントを生成
        Intent intent = new Intent(dot, LocalNotificationReceiver.class);
        // The same action that cancelLocalNotification rebuilds, which lets a later cancel for
        // this id find this alarm.
        intent.setAction(timerNotifActionHeda + Integer.toString(id));
        // データの設定
        intent.putExtra("command", "showNotification");
        intent.putExtra("tickerText", tickerText);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("iconBadgeNumber", iconBadgeNumber);
        intent.putExtra("id", id);
        intent.putExtra("isRemoveNotify", isRemoveNotify);
        intent.putExtra("isRemoveAllNotify", isRemoveAllNotify);

        // ブロードキャスト用のPendingIntentを生成
        PendingIntent sender = PendingIntent.getBroadcast(dot.getApplicationContext(), 
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        // アラームを設定
        Calendar calendar = Calendar.getInstance();
        // time is taken in seconds and scaled to milliseconds, for example 90 becomes 90000.
        calendar.setTimeInMillis(time * 1000);
        AlarmManager am = (AlarmManager)dot.getSystemService(Dot.ALARM_SERVICE);
        // RTC_WAKEUP fires on wall-clock time and wakes the device. A second call with the same id
        // replaces the earlier alarm, because the PendingIntent matches.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
    }
    
    // 通知を解除する関数
    public static void cancelLocalNotification(Dot dot, int id){
    	// インテントを生成
        Intent intent = new Intent(dot, LocalNotificationReceiver.class);
        // Only the component and the action matter for matching the alarm set by
        // callLocalNotification, so no extras are needed here.
        intent.setAction(timerNotifActionHeda + Integer.toString(id));
        
        // 設定したアラームを解除
        AlarmManager am = (AlarmManager)dot.getSystemService(Dot.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getBroadcast(dot.getApplicationContext(), 
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Removes any pending alarm whose intent matches sender, here by component and action.
        am.cancel(sender);
    }
    
    // 通知を消す関数
    public static void removeLocalNotification(Dot dot, int id){
        // IDから通知を消す
        NotificationManager mNotificationManager = (NotificationManager)dot.getSystemService(Dot.NOTIFICATION_SERVICE);
        // Takes the same id that showNotification passed to notify.
        mNotificationManager.cancel(id);
    }
    
    // すべての通知を消す関数
    public static void removeAllLocalNotification(Dot dot){
    	NotificationManager mNotificationManager = (NotificationManager)dot.getSystemService(Dot.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }
    
    // OnCreate時の通知判定
    public static boolean fromOnCreate(Dot dot){
    	if(Log.isShowDebugLog()){
    		Log.i(TAG, "fromOnCreate");
    	}
        // 起動時のインテントを取得
        Intent intent = dot.getIntent();
        // The launch intent gets the same check as any later intent.
        return fromOnNewIntent(dot, intent);
    }
    
    // 新規インテント時の通知判定
    public static boolean fromOnNewIntent(Dot dot, Intent intent){
    	boolean result = false;
    	if(Log.isShowDebugLog()){
    		Log.i(TAG, "fromOnCreate");
    	}
        // インテントを取得
        Bundle bundle = intent.getExtras();
        
        // 起動に使われたアクションから通知システムかを判定
        String action = intent.getAction();
        // Only intents from a tapped notification qualify. Such an intent returns true even when
        // neither removal flag is set, which tells the caller the launch came from a notification.
        if(action != null && action.startsWith(showNotifActionHeda)){
        	// すべて削除
        	boolean isRemoveAllNotify = bundle.getBoolean("isRemoveAllNotify");
            // isRemoveAllNotify takes precedence, and isRemoveNotify is not read when it is set.
            if(isRemoveAllNotify){  
            	if(Log.isShowDebugLog()){
            		Log.i(TAG, "RemoveAllNotify");
            	}
            	// すべての通知を削除
            	removeAllLocalNotification(dot);
            } else {
            	// 個別削除
            	boolean isRemoveNotify = bundle.getBoolean("isRemoveNotify");
            	// IDから通知をひとつ消す
            	if(Log.isShowDebugLog()){
            		Log.i(TAG, "isRemoveNotify:" + (isRemoveNotify ? "true" : "false"));
            	}
            	if(isRemoveNotify){
                	// The id carried in the tap intent is the id the notification was posted
                	// under.
                	int removeId = bundle.getInt("id");
                	if(Log.isShowDebugLog()){
                		Log.i(TAG, "RemoveNotify:" + Integer.toString(removeId));
                	}
            		removeLocalNotification(dot, removeId);
                }
            }
            result = true;
        }
        return result;
    }
    
}
