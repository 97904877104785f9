/*
 * Stand-in for the F.O.X SDK's LtvManager (the SDK is not available here): an LTV conversion with
 * the parameters added before it is recorded (see Records).
 */
package jp.appAdForce.android;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class LtvManager {
    private final AdManager adManager;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public LtvManager(AdManager adManager) {
        this.adManager = adManager;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void sendLtvConversion(int cvPointId) {
        Records.add(adManager.context, "sendLtvConversion", "cvPointId", cvPointId, "params", new JSONObject(params));
        params.clear();
    }
}
