/*
 * Checks that Textdata refuses each bad request with a 400 error, before any server is started.
 * Six calls share one Recorder, whose callbacks append to results. The list is compared right
 * after the calls without waiting, so every refusal must arrive synchronously, and a server call
 * would show up as "success".
 */
package com.ralnevan.android.social.jp;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.jp.Textdata.TextdataEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Textdata turns bad requests down with a 400 error, at once and before any server call. */
@RunWith(RobolectricTestRunner.class)
public class TextdataValidationTest {

  /**
   * One entry per callback, in call order: "success" or "code description".
   */
  private final List<String> results = new ArrayList<>();

  @Test
  public void badRequestsAreRefusedWith400() {
    // 33 characters is one over the limit. The 32-character name in the next call passes the name
    // check and fails instead on its empty id list.
    String longName = "g".repeat(33);
    String maxName = "g".repeat(32);
    ArrayList<String> ids = new ArrayList<>(Collections.singletonList("1"));
    TextdataEntry big = new TextdataEntry();
    // 2048 characters of data are refused by both createEntry and updateEntry.
    big.setData("x".repeat(2048));
    Recorder recorder = new Recorder();

    Textdata.getEntries(longName, ids, recorder);
    Textdata.getEntries(maxName, new ArrayList<String>(), recorder); // 32 characters pass the name check
    Textdata.createEntry(longName, new TextdataEntry(), recorder);
    Textdata.createEntry(maxName, big, recorder);
    // The group name and id are fine, so only the data length is refused.
    Textdata.updateEntry("group", "1", big, recorder);
    Textdata.deleteEntry(longName, "1", recorder);

    String name = "400 Illegal length of groupName";
    String noIds = "400 Illegal length of entryIds parameter";
    String data = "400 Illegal length of entry data";
    assertEquals(Arrays.asList(name, noIds, name, data, data, name), results);
  }

  /**
   * None of these callbacks is expected to report success. A success would add "success" and break
   * the expected list.
   */
  private class Recorder implements Textdata.OnGetEntriesComplete, Textdata.OnCreateEntryComplete,
      Textdata.OnUpdateEntryComplete {
    @Override public void onSuccess(ArrayList<TextdataEntry> result) { results.add("success"); }
    @Override public void onSuccess(TextdataEntry result) { results.add("success"); }
    @Override public void onSuccess() { results.add("success"); }
    @Override public void onError(Error error) { results.add(error.getCode() + " " + error.getDescription()); }
  }
}
