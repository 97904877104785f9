/*
 * Keeps one process-wide observer list and delivers an integer id with a parameter map to each
 * observer. addObserver, removeObserver and postNotification never touch the list directly. Each
 * posts a task to a main-looper Handler, so the list is read and changed only on the main thread
 * and in posting order. initialize() must run first; otherwise those calls only log an
 * SDKException. A notification reaches the observers present when its task runs, so an add posted
 * before it is included.
 */
package com.ralnevan.android.notification;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.Map;

public class NotificationCenter {
	
	private static NotificationCenter instance = null;

	private Handler handler = null;
	private ArrayList<Observer> observers = null;
	private Runnable addObserverTask = null;
	private Runnable removeObserverTask = null;
	private Runnable notifyTask = null;
	
	private NotificationCenter() {
		this.observers = new ArrayList<Observer>();
		// The main looper makes every posted task run on the UI thread, whatever thread the static
		// methods are called from.
		this.handler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * A second call keeps the existing instance, cancels the tasks still pending and posts a reset
	 * that clears the observers. Each task field holds only the most recently posted task of its
	 * kind, so only that one is cancelled; tasks posted after this call are kept.
	 */
	public static void initialize() {
		if (instance == null) {
			instance = new NotificationCenter();
		}
		else {
			Logger.i("NotificationCenter", "Instance already exists. Initializing again.");
		    instance.handler.removeCallbacks(instance.addObserverTask);
		    instance.handler.removeCallbacks(instance.removeObserverTask);
		    instance.handler.removeCallbacks(instance.notifyTask);
		    instance.handler.post(
		            new Runnable() {
		                public void run() {
		                    instance.observers.clear();
		                }
		            }
		        );
			
		}
	}

	public static void addObserver(final Observer observer) {
		if (instance == null) {
			Logger.e("NotificationCenter", "addObserver()", new SDKException("Ralnevan system is not initialized."));
		}
		else {
			instance.addObserverTask = new Runnable() {
	            public void run() {
	            	// contains uses equals, so an observer equal to one already held is logged and
	            	// skipped instead of being added twice.
	            	if (instance.observers.contains(observer)) {
	            		Logger.d("NotificationCenter", "Cannot register the same object twice");
	            	}
	            	else {
		                instance.observers.add(observer);	            		
	            	}
	            }
	        };
	        instance.handler.post(instance.addObserverTask);
		} 
	}
	
	public static void removeObserver(final Observer observer) {
		if (instance == null) {
			Logger.e("NotificationCenter", "removeObserver()", new SDKException("Ralnevan system is not initialized."));
		}
		else {
			instance.removeObserverTask = new Runnable() {
	            public void run() {
	                // Removes the first equal observer; an observer not in the list is ignored.
	                instance.observers.remove(observer);
	            }
	        };
	        instance.handler.post(instance.removeObserverTask);
		}
	}
	
	public static void postNotification(final int id, final Map<String, Object> params) {
		if (instance == null) {
			Logger.e("NotificationCenter", "notify()", new SDKException("Ralnevan system is not initialized."));
		}
		else {
			instance.notifyTask = new Runnable() {
	            public void run() {
	            	// Calls to addObserver or removeObserver from inside onNotification only post
	            	// new tasks, so the list does not change during this loop.
	            	for (Observer observer : instance.observers) {
	            		observer.onNotification(id, params);
	            	}
	            }
	        };
	        instance.handler.post(instance.notifyTask);			
			
		}
	}
}
