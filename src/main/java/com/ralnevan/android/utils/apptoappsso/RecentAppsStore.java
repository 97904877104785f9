/*
 * Persists a list of package names, newest first, as a serialized ArrayList in a file on external
 * storage. The file name ends with a suffix built from the server config's application id, server
 * mode and region. addRecentApp reads the current list through readRecentApps, puts the given app
 * at the front, and writes the whole list back, creating the directory and file first.
 * readRecentApps accepts only ArrayList and String classes during deserialization, returns an
 * empty list when reading fails, and deletes the file when its stream is corrupted.
 */
package com.ralnevan.android.utils.apptoappsso;

import android.os.Environment;

import com.ralnevan.android.ConfigKeyBuilder;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of recently used apps in a file on external storage.
 */
@SuppressWarnings("unchecked")
public class RecentAppsStore {
  
  /**
   * Set only in the constructor; if building the key throws SDKException it stays null.
   */
  private String fileSuffix;
  
  public RecentAppsStore() {
    super();
    try {
      fileSuffix = ConfigKeyBuilder.buildKey(ServerConfig
        .getInstance().getApplicationId(), ServerConfig.getInstance().getServerMode(), ServerConfig.getInstance().getRegion());
    } catch (SDKException e) {
      Logger.error("RecentAppsLogger", "Ralnevan system is not ready.", e);
    }
  }

  private String getRecentAppsFilePath() {
    return Environment.getExternalStorageDirectory().getAbsolutePath()
        + "/.dena/ralnevan/native/apl." + fileSuffix;
  }

  private String getRecentAppsDirPath() {
    return Environment.getExternalStorageDirectory().getAbsolutePath()
        + "/.dena/ralnevan/native";
  }

  /**
   * @return recently launched apps list, newest first; empty if it could not be read.
   */
  public List<String> readRecentApps() {
    ArrayList<String> history = null;
    ObjectInputStream objectinputstream = null;
    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(getRecentAppsFilePath());
      // The anonymous subclass overrides resolveClass, so any class other than ArrayList or String
      // raises InvalidClassException. That exception lands in the generic catch below, which means
      // an empty list is returned.
      objectinputstream = new ObjectInputStream(inputStream) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
          String name = desc.getName();
          if (!ArrayList.class.getName().equals(name)
              && !String.class.getName().equals(name)) {
            throw new InvalidClassException(name, "Unexpected class in RecentAppsList");
          }
          return super.resolveClass(desc);
        }
      };
      // The unchecked cast relies on the file holding what addRecentApp writes, an ArrayList of
      // package names.
      history = (ArrayList<String>) objectinputstream.readObject();
    } catch (EOFException e) {
      // An empty file, such as one created but never written, fails with EOF while the stream
      // header is read, and leaves the file in place.
      Logger.error("RecentAppsLogger", "Could not read RecentAppsList.", e);
    } catch (FileNotFoundException e) {
      Logger.debug("RecentAppsLogger", "RecentAppsList not found.", e);
    } catch (StreamCorruptedException e) {
      // Only a corrupted stream deletes the file, so the next addRecentApp starts from an empty
      // list.
      Logger.error("RecentAppsLogger", "RecentAppsList is corrupted.", e);
      deleteRecentAppsFile();
    } catch (Exception e) {
      Logger.error("RecentAppsLogger", "Unexpected exception", e);
    } finally {
      // Closing the object stream also closes the FileInputStream it wraps, so the raw stream is
      // closed directly only when the object stream was never built.
      if (objectinputstream != null) {
        try {
          objectinputstream.close();
        } catch (Exception exception) {
        }
      } else if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception exception) {
        }
      }
    }
    
    if (history != null) {
      Logger.verbose("RecentAppsLogger", "getLogs:fetched recent app list:");
      for (String pkg : history) {
        Logger.verbose("RecentAppsLogger", pkg);
      }
    }
    return ((history != null) ? history : new ArrayList<String>());

  }

  private void deleteRecentAppsFile() {
    try {
      File file = new File(getRecentAppsFilePath());
      if (file.exists()) {
        file.delete();
      }
    } catch (Exception e) {
      Logger.error("RecentAppsLogger", "Unexpected exception", e);
    }
  }

  private void createRecentAppsFile() {
    try {
      File dirHandle = new File(getRecentAppsDirPath());
      if (!dirHandle.exists()) {
        dirHandle.mkdirs();
      }
      File fileHandle = new File(getRecentAppsFilePath());
      if (!fileHandle.exists()) {
        fileHandle.createNewFile();
      }
    } catch (Exception e) {
      Logger.error("RecentAppsLogger", "Unexpected exception", e);
    }
  }

  /**
   * Puts the given app at the front of the recent app list, keeping at most 5 entries.
   */
  public void addRecentApp(String currentApp) {

    // start the new list with the current app
    ArrayList<String> recentAppList = new ArrayList<String>();

    recentAppList.add(currentApp);
    
    // seq counts the entries in recentAppList, starting at 1 for the current app, and the loop
    // stops once it reaches 5. For example, current "a" and stored [b, a, c, d, e, f] give b(2), a
    // skipped, c(3), d(4), e(5), then break, which yields [a, b, c, d, e].
    int seq = 1;
    
    for (String s: readRecentApps()) {
      if (!recentAppList.contains(s)) {
        recentAppList.add(s);
        seq++;
      }
      
      if (seq >= 5) {
        break;
      }
    }
    
    ObjectOutputStream objectoutputstream = null;
    FileOutputStream outputStream = null;
    try {

      // create the enumeration file if needed
      createRecentAppsFile();

      // get the enumeration file handle
      outputStream = new FileOutputStream(getRecentAppsFilePath());

      // The FileOutputStream opened above truncates the file, so each call replaces the stored
      // list instead of appending to it.
      objectoutputstream = new ObjectOutputStream(outputStream);

      // write the enumeration to disk
      objectoutputstream.writeObject(recentAppList);
    } catch (Exception e) {
      Logger.error("RecentAppsLogger", "Unexpected exception", e);
    } finally {
      if (objectoutputstream != null) {
        try {
          objectoutputstream.close();
        } catch (Exception exception) {
        }
      } else if (outputStream != null) {
        try {
          outputStream.close();
        } catch (Exception exception) {
        }
      }
    }
  }
}
