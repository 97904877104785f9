/*
 * Handles an install-referrer broadcast. It first passes the same Intent to every receiver class
 * named in its own manifest meta-data under keys starting with "forward.", then records the
 * "referrer" extra twice in app-private storage. saveReferrer overwrites a "referrer" file with
 * the raw value on every broadcast. storeReferrer writes the URL-decoded value to
 * "installreferrer" only when that file cannot already be opened, so the first stored referrer is
 * kept. loadReferrer reads that decoded value back.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralnevan.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Set;

public class TrackingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// forward to all defined BroadcastReceivers
		PackageManager pm = context.getPackageManager();
		try {
			ComponentName cn = new ComponentName(context, getClass());
			// GET_META_DATA is required for receiverInfo.metaData to be filled in from this
			// receiver's own manifest entry.
			ActivityInfo receiverInfo = pm.getReceiverInfo(cn, PackageManager.GET_META_DATA);
		    Bundle metaData = receiverInfo.metaData;
		    if (metaData == null) {
		        Logger.info("TrackingReceiver", "No meta-data in " + getClass().getName() + " definition.");
		    } else {
			    Set<String> keys = metaData.keySet();
			    for (String key : keys) {
			        // Only keys with the "forward." prefix name targets, and all other meta-data
			        // is ignored. Bundle.getString returns null for a missing or non-string value,
			        // which the next check skips.
			        if (!key.startsWith("forward.")) {
			            continue;
			        }
			        String name = metaData.getString(key);
			        if (name == null) {
			            continue;
			        }
					try {
						Class<?> cls = Class.forName(name);
						// Each target is built fresh through its public no-argument constructor
						// and run synchronously with this context and intent. The three caught
						// reflection failures are logged at debug level, and the loop moves on to
						// the next key.
						BroadcastReceiver r = (BroadcastReceiver)cls.newInstance();
						Logger.info("TrackingReceiver", "Forwarding INSTALL_REFERRER intent to " + name);
						r.onReceive(context, intent);
					} catch (ClassNotFoundException e) {
						Logger.debug("TrackingReceiver", "Could not forward INSTALL_REFERRER intent to " + name, e);
					} catch (InstantiationException e) {
						Logger.debug("TrackingReceiver", "Could not forward INSTALL_REFERRER intent to " + name, e);
					} catch (IllegalAccessException e) {
						Logger.debug("TrackingReceiver", "Could not forward INSTALL_REFERRER intent to " + name, e);
					}
			    }
		    }
		} catch (PackageManager.NameNotFoundException e) {
			Logger.debug("TrackingReceiver", "Could not get ReceiverInfo", e);
		}

		// The raw value, before URL decoding, goes to the "referrer" file, which is replaced on
		// each broadcast.
		saveReferrer(context, intent);

        // if present get the referrer from the intent
        String installReferrer = intent.getStringExtra("referrer");
        
        // store the decoded install referrer
        if (installReferrer != null) {
            try {
                // For example "utm_source%3Dx" becomes "utm_source=x" before it is stored.
                installReferrer = URLDecoder.decode(installReferrer, "UTF-8");
                storeReferrer(context, installReferrer);
            }
            catch (UnsupportedEncodingException e) {
                Logger.error("TrackingReceiver", "could not decode installReferrer with UTF-8.", e);
            }
        } else {
        	Logger.warn("TrackingReceiver", "referrer not found");
        }

        if (!context.getPackageName().startsWith("jp.mbga.portal")) {

            Logger.info("TrackingReceiver", "sending onTrackingOnInstall: ");
        }
	}

	private void saveReferrer(Context context, Intent intent) {
		try {
			String referrer = intent.getStringExtra("referrer");
			if (referrer == null) {
				return;
			}
			File referrerFile = new File(context.getFilesDir().getAbsolutePath() + "/referrer");
			try (FileWriter writer = new FileWriter(referrerFile)) {
			    writer.write(referrer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	    
	private static void storeReferrer(Context context, String referrer) {
		// don't override a referrer
		try {
            // Opening succeeds only if the file already exists. Any exception, including a missing
            // file, leads to the write branch.
            FileInputStream referrerStream = context.openFileInput("installreferrer");
            Logger.info("TrackingReceiver", "install referrer already set. Will not override");
            referrerStream.close();
		} catch (Exception e) {
		    try (FileOutputStream referrerStream = context.openFileOutput("installreferrer", Context.MODE_PRIVATE)) {
		    	// getBytes uses the platform default charset, while loadReferrer decodes with the
		    	// same default.
		    	referrerStream.write(referrer.getBytes());
		    	Logger.info("TrackingReceiver", "set " + referrer + " to " + context.getFilesDir().getPath());
		    } catch (Exception f) {
		        Logger.error("TrackingReceiver", "Failed to write install referrer.");
		    }
		}
	}
	    
	public static String loadReferrer(Context context) {
		String ret = null;
		try {
            FileInputStream referrerStream = context.openFileInput("installreferrer");
            byte[] buf = new byte[1024];
            // A single read of at most 1023 bytes, so a longer stored value comes back cut short.
            // An empty file makes read return -1, the String constructor throws, and the method
            // returns null.
            int bytesRead = referrerStream.read(buf, 0, buf.length - 1);
            referrerStream.close();
            ret = new String(buf, 0, bytesRead);
            Logger.info("TrackingReceiver", "get " + ret + " from " + context.getFilesDir().getPath());
		} catch (Exception e) {
			Logger.info("TrackingReceiver", "referrer not found");
			ret = null;
		}
		return ret;
	}
}
