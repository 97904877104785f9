/*
 * Wraps the Crittercism crash reporter so every call is a no-op until enable() succeeds.
 * Breadcrumbs come from three sources: direct calls, the enterFunction/exitFunction stack probes,
 * and the nested Log class. That class also prints to the console when debug logging is on.
 */
package jp.obtarel.dot;

import android.content.Context;

import com.crittercism.app.Crittercism;

import org.json.JSONException;
import org.json.JSONObject;

public class DotCrittercism {

    public static boolean useCrittercism = true;    // default true.
    public static String customVersionName = "3.6.9";

    /**
     * Set only by enable() with a non-empty app ID; every other method checks it before reaching
     * Crittercism.
     */
    public static boolean isEnable = false;
    
    static public void enable(Context context, String appID) {
        
        // A null or empty app ID leaves reporting disabled for the process.
        if(appID != null && !appID.isEmpty()){
            Crittercism.initialize(context, appID);
            isEnable = true;
            // Called after isEnable is set, since setUDID checks that flag.
            setUDID(context);
        }
    }

    static public void setNickName(String nickName) {
        if(isEnable){
            Crittercism.setUsername(nickName);
        }
    }

    static private void setUDID(Context context) {
        if(isEnable){
            JSONObject obj = new JSONObject();
            try {    
                String udidString = OpenUDID2.getOpenUDID(context);
                obj.put("udid", udidString);
                // A JSON failure is swallowed, so no metadata is sent.
                Crittercism.setMetadata(obj);
            } catch (JSONException e) {
            }
        }
    }
    
    static public void leaveBreadcrumb(String breadcrumb) {
        if(isEnable){
            Crittercism.leaveBreadcrumb(breadcrumb);
        }
    }

    static public void enterFunction() {
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        // The frame at index 3 is used as the caller's frame; the length check guards against a
        // shorter stack. The breadcrumb reads like "jp.obtarel.dot.DotBootController.bootGame".
        if (stacks.length > 3) {
            StackTraceElement stack = stacks[3];
            leaveBreadcrumb(stack.getClassName() + "." + stack.getMethodName());
        }
    }

    static public void exitFunction() {
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        if (stacks.length > 3) {
            StackTraceElement stack = stacks[3];
            leaveBreadcrumb(stack.getClassName() + "." + stack.getMethodName() + ":Exit");
        }
    }

    // generate a crash for Crittercism test.
    static public void crushTest(){
        String nullString = null;
        // Dereferencing null throws NullPointerException on purpose, producing a crash to report.
        nullString.charAt(2);
    }
    
    /**
     * Each level prints to the console only when debug logging is on, but always leaves a
     * breadcrumb such as "W:Dot:message"; the breadcrumb is recorded only when reporting is
     * enabled.
     */
    static public class Log {
        
        static public void i(String tag, String msg) {
            if(com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) 
                com.ralnevan.android.sphybrid.utils.Log.i(tag, msg);
            DotCrittercism.leaveBreadcrumb("I:" + tag + ":" + msg);
        }
        
        static public void d(String tag, String msg) {
            if(com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) 
                com.ralnevan.android.sphybrid.utils.Log.d(tag, msg);
            DotCrittercism.leaveBreadcrumb("D:" + tag + ":" + msg);
        }
        
        static public void w(String tag, String msg) {
            if(com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) 
                com.ralnevan.android.sphybrid.utils.Log.w(tag, msg);
            DotCrittercism.leaveBreadcrumb("W:" + tag +":" + msg);
        }
        
        static public void e(String tag, String msg) {
            if(com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) 
                com.ralnevan.android.sphybrid.utils.Log.e(tag, msg);
            DotCrittercism.leaveBreadcrumb("E:" + tag + ":" + msg);
        }
    }
}
