package com.ralnevan.android.utils;

import java.util.HashMap;

/**
 * Keeps callbacks under an id, so that only the id has to travel (to a partial view, a URL, a page). Ids count up
 * from 1; a callback is kept under the decimal string of its id, which is how pop() takes it back.
 */
public class CallbackRegistry {

  private static CallbackRegistry instance = null;

  private final HashMap<String, Object> callbacks = new HashMap<String, Object>();
  private int lastId = 0;

  private CallbackRegistry() {
  }

  public static void createInstance() {
    instance = new CallbackRegistry();
  }

  /**
   * @return the instance, or null before createInstance().
   */
  public static CallbackRegistry getInstance() {
    return instance;
  }

  /**
   * @return the id of the kept callback.
   */
  public synchronized int push(Object callback) {
    int id = ++lastId;
    callbacks.put(String.valueOf(id), callback);
    return id;
  }

  /**
   * Removes the callback kept under the id (the decimal string push returned).
   * @return the callback, or null if none is kept under that id.
   */
  public synchronized Object pop(String id) {
    return callbacks.remove(id);
  }
}
