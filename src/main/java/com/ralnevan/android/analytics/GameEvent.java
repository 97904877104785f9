/*
 * An analytics event for a named game action. It takes the base payload and relabels its class,
 * source and id. When given, it also adds the caller's own payload and player status objects.
 */
package com.ralnevan.android.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class GameEvent extends EventBase {

    private String eventName = null;
    private JSONObject payload = null;
    private JSONObject playerStatus = null;

    public GameEvent(String eventName, JSONObject payload, JSONObject playerStatus) {

        super();

        this.eventName = eventName;
        this.payload = payload;
        this.playerStatus = playerStatus;
    }

    @Override
    protected JSONObject buildPayload() {

        JSONObject payload = super.buildPayload();
        try {
            payload.put("evcl", "GAME");
            payload.put("srcty", "GC");
            // With org.json, putting a null value removes the key, so a null eventName drops evid
            // from the payload.
            payload.put("evid", this.eventName);
            if (this.payload != null) {
                payload.put("evpl", this.payload);
            }
            if (this.playerStatus != null) {
                payload.put("plst", this.playerStatus);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return payload;
    }

}
