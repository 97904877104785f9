package jp.obtarel.dot;

import android.content.Context;

import com.crittercism.app.Crittercism;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The crash reporter's calls under Robolectric: kept in order ("initialize ID", "metadata JSON", "username NAME",
 * "breadcrumb TEXT") instead of reaching the reporter's host.
 */
@Implements(Crittercism.class)
public class ShadowCrittercism {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected static void initialize(Context context, String appID) {
        calls.add("initialize " + appID);
    }

    @Implementation
    protected static void setMetadata(JSONObject metadata) {
        calls.add("metadata " + metadata);
    }

    @Implementation
    protected static void setUsername(String name) {
        calls.add("username " + name);
    }

    @Implementation
    protected static void leaveBreadcrumb(String breadcrumb) {
        calls.add("breadcrumb " + breadcrumb);
    }
}
