package com.ralnevan.android.social.jp;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.ApiClient;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.NetworkClientFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Textdata {
    /**
     * Get the array of entries of textdata for the current App
     * 
     * @param groupName
     *            The name of a group of entries.
     * @param entryIds
     *            The array of entry ids to get. Must not be null or empty.
     * @param onComplete
     *            A delegate object to handle completion or error, see
     *            OnGetEntriesComplete
     */
    public static void getEntries(String groupName, ArrayList<String> entryIds, OnGetEntriesComplete onComplete) {
        // Validation failures are reported synchronously with code 400, before any network call.
        // onComplete must be non-null on every path.
        if (!isValidGroupName(groupName)) {
            onComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST,
                    "Illegal length of groupName"));
        } else if (entryIds == null || entryIds.size() == 0) {
            onComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST,
                    "Illegal length of entryIds parameter"));
        } else {
            try {
                ApiClient client = NetworkClientFactory.getApiClient(false);
                JSONObject requestParams = new JSONObject();
                requestParams.put("textdataGroupName", groupName);
                // Ids are sent as a JSON array. Update and delete send a single id string instead.
                requestParams.put("textdataId", new JSONArray(entryIds));
                requestParams.put("appId", "@app");
                client.sendRequest("textdata.get", requestParams, new GetEntriesCallback(onComplete));
            } catch (JSONException e) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
            } catch (SDKException e) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    /**
     * class using to handle the response of get_entries
     */
    protected static class GetEntriesCallback extends JsonResponseHandler {
        protected OnGetEntriesComplete callback;

        GetEntriesCallback(OnGetEntriesComplete callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public void onResponse(JSONObject response) {
            // The response is either an object with an "entry" array or a single entry object.
            // Both give a list. Any bad array element drops the whole result and reports
            // SERVER_UNEXPECTED_RESPONSE, so no partial list is ever delivered.
            ArrayList<TextdataEntry> loadedEntries = new ArrayList<TextdataEntry>();
            try {
                if (response.has("entry")) {
                    JSONArray jsonEntryArray = response.getJSONArray("entry");
                    for (int i = 0; i < jsonEntryArray.length(); i++) {
                        loadedEntries.add(TextdataEntry.createFromJson(jsonEntryArray.getJSONObject(i)));
                    }
                } else {
                    loadedEntries.add(TextdataEntry.createFromJson(response));
                }
                this.callback.onSuccess(loadedEntries);
            } catch (JSONException e) {
                com.ralnevan.android.Error ralnevanError = new com.ralnevan.android.Error(
                        ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);
                this.callback.onError(ralnevanError);
            }
        }

        @Override
        public void onNetworkFailure(Throwable throwable, String response) {
            // The raw response string is ignored. The throwable is wrapped as NETWORK_UNAVAILABLE.
            Logger.e("Textdata", "getEntries request failure due to not connecting to the server: "
                    + throwable.getMessage());
            this.callback.onError(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE, throwable));
        }

        @Override
        public void onServerError(com.ralnevan.android.Error error, JSONObject errorJson) {
            // Server errors are passed to the caller unchanged.
            Logger.e("Textdata", "getEntries request failure" + error.getCode() + error.getDescription());

            this.callback.onError(error);
        }

    }

    /**
     * Interfaces to handle complete get entry
     * 
     */
    public static interface OnGetEntriesComplete {
        /**
         * interface to handle when get entry successfully
         * 
         * @param result
         *            The array of Textdata entries
         */
        public void onSuccess(ArrayList<TextdataEntry> result);

        /**
         * Interface to handle when there is an error during the get entries
         * action
         * 
         * @param error
         *            Ralnevan Error
         */
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Interface to handle create entry action
     * 
     */
    public static interface OnCreateEntryComplete {
        /**
         * Function to handle when creating successfully the entry
         * 
         * @param result
         *            The entry object belonging to the current app
         */
        public void onSuccess(TextdataEntry result);

        /**
         * Function to handle when there is an error duing the creation of entry
         * 
         * @param error
         *            Ralnevan Error
         */
        public void onError(com.ralnevan.android.Error error);
    }
    
    
    /**
     * class using to handle the response of create_entry
     */
    protected static class CreateEntryCallback extends JsonResponseHandler {
        protected OnCreateEntryComplete callback;

        CreateEntryCallback(OnCreateEntryComplete callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public void onResponse(JSONObject response) {
            // createFromJson reads with opt* getters, so missing fields become "" or 0 and no
            // JSONException can occur here.
            TextdataEntry createdEntry = TextdataEntry.createFromJson(response);
            this.callback.onSuccess(createdEntry);
        }

        @Override
        public void onNetworkFailure(Throwable throwable, String response) {
            Logger.e("Textdata", "createEntry request failure due to not connecting to the server: "
                    + throwable.getMessage());
            this.callback.onError(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE, throwable));
        }

        @Override
        public void onServerError(com.ralnevan.android.Error error, JSONObject errorJson) {
            Logger.e("Textdata", "createEntry request failure" + error.getCode() + error.getDescription());
            this.callback.onError(error);
        }
    }

    /**
     * class using to handle the response of update_entry and delete_entry
     */
    protected static class UpdateEntryCallback extends JsonResponseHandler {
        protected OnUpdateEntryComplete callback;

        UpdateEntryCallback(OnUpdateEntryComplete callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public void onResponse(JSONObject response) {
            // The response body is not inspected. Any non-error response counts as success.
            this.callback.onSuccess();
        }

        @Override
        public void onNetworkFailure(Throwable throwable, String response) {
            Logger.e("Textdata", "updateEntry request failure due to not connecting to the server: "
                    + throwable.getMessage());
            this.callback.onError(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE, throwable));
        }

        @Override
        public void onServerError(com.ralnevan.android.Error error, JSONObject errorJson) {
            Logger.e("Textdata", "updateEntry request failure" + error.getCode() + error.getDescription());
            this.callback.onError(error);
        }
    }
    /**
     * Interface to handle when either updating or deleting Textdata entries
     * 
     */
    public static interface OnUpdateEntryComplete {
        /**
         * Function to handle when updating or deleting entries belonging to the
         * current user's app have been successful
         */
        public void onSuccess();

        /**
         * Function to handle when there is an error duing updating or deleting
         * the entry
         * 
         * @param error
         *            Ralnevan Error
         */
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * The object represent the Textdata entries
     * 
     */
    public static class TextdataEntry {
        /**
         * Fields start as "" and 0, so toJsonObject leaves out the optional ones the caller never
         * set.
         */
        String entryId = "";

        String groupName = "";

        String parentId = "";

        String writerId = "";

        String ownerId = "";

        String data = "";

        int status = 0;

        String publish = "";

        String updated = "";

        /**
         * get entry Id
         * 
         * @return The entries ID
         */
        public String getEntryId() {
            return this.entryId;
        }

        /**
         * Set entry Id
         * 
         * @param entryId
         *            the ID of the entry
         */
        public void setEntryId(String entryId) {
            this.entryId = entryId;
        }

        /**
         * get group name
         * 
         * @return The name of entry group
         */
        public String getGroupName() {
            return this.groupName;
        }

        /**
         * set group name
         * 
         * @param groupName
         *            the name of the entry group
         */
        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        /**
         * get the parent entry Id
         * 
         * @return The Id of parent entry.
         */
        public String getParentId() {
            return this.parentId;
        }

        /**
         * set the parent entry Id
         * 
         * @param parentId
         *            the ID of parent entry
         */
        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        /**
         * Function to get the Id of the user who has created this entry
         * 
         * @return The Create's ID
         */
        public String getWriterId() {
            return this.writerId;
        }

        /**
         * Function to set the Id of the user who has created this entry
         * 
         * @param writerId
         *            The Id of the user who created this entry
         */
        public void setWriterId(String writerId) {
            this.writerId = writerId;
        }

        /**
         * Function to get the Id of the user who is the owner of this entry
         * 
         * @return The Id of the owner of this entry
         */
        public String getOwnerId() {
            return this.ownerId;
        }

        /**
         * Function to set the Id of the user who is the owner of this entry
         * 
         * @param ownerId
         *            The ID of the user who is the owner of this entry
         */
        public void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }

        /**
         * Function to get data of this entry
         * 
         * @return The data of this entry
         */
        public String getData() {
            return this.data;
        }

        /**
         * Function to set data for this entry
         * 
         * @param data
         *            The data need to set for this entry
         */
        public void setData(String data) {
            this.data = data;
        }

        /**
         * get Entry status
         * 
         * @return The Entry status
         */
        public int getStatus() {
            return this.status;
        }

        /**
         * set entry status
         * 
         * @param status
         *            the entry status to be set
         */
        public void setStatus(int status) {
            this.status = status;
        }

        /**
         * Function to get the publish time of this entry
         * 
         * @return the published time
         */
        public String getPublish() {
            return this.publish;
        }

        /**
         * Function to set the publish time for this entry
         * 
         * @param publish
         *            the publish time to be set
         */
        public void setPublish(String publish) {
            this.publish = publish;
        }

        /**
         * Function to get the updated time of this entry
         * 
         * @return the update time of this Entry
         */
        public String getUpdated() {
            return this.updated;
        }

        /**
         * Function to set updated time for this entry
         * 
         * @param updated
         *            the update time for this entry
         */
        public void setUpdated(String updated) {
            this.updated = updated;
        }

        /**
         * create Textdata entry object from json
         * 
         * @param json
         *            the json content return from response
         * @return TextdataEntry object
         */
        public static TextdataEntry createFromJson(JSONObject json) {
            TextdataEntry entry = new TextdataEntry();
            entry.setFromJson(json);
            return entry;
        }

        /**
         * set entry value
         * 
         * @param json
         *            the json object response from server
         */
        public void setFromJson(JSONObject json) {
            // Missing string keys become "" and a missing status becomes 0. The server keys "id"
            // and "published" fill entryId and publish.
            setEntryId(json.optString("id"));
            setGroupName(json.optString("groupName"));
            setParentId(json.optString("parentId"));
            setWriterId(json.optString("writerId"));
            setOwnerId(json.optString("ownerId"));
            setData(json.optString("data"));
            setStatus(json.optInt("status"));
            setPublish(json.optString("published"));
            setUpdated(json.optString("updated"));
        }

        /**
         * convert Textdata entry data into JSON object which can use to send to
         * the server
         * 
         * @return JSON object
         */
        public JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            try {
                // data and status are always sent. If data is null, JSONObject.put removes the
                // key, so it is left out.
                json.put("data", getData());
                // Status is sent as a string, for example 3 becomes "3".
                json.put("status", Integer.toString(getStatus()));

                // optional params
                if (getEntryId() != null && getEntryId().length() != 0) {
                    json.put("id", getEntryId());
                }
                if (getGroupName() != null && getGroupName().length() != 0) {
                    json.put("groupName", getGroupName());
                }
                if (getParentId() != null && getParentId().length() != 0) {
                    json.put("parentId", getParentId());
                }
                if (getWriterId() != null && getWriterId().length() != 0) {
                    json.put("writerId", getWriterId());
                }
                if (getOwnerId() != null && getOwnerId().length() != 0) {
                    json.put("ownerId", getOwnerId());
                }
                if (getPublish() != null && getPublish().length() != 0) {
                    json.put("published", getPublish());
                }
                if (getUpdated() != null && getUpdated().length() != 0) {
                    json.put("updated", getUpdated());
                }

            } catch (JSONException e) {
                // On a JSONException, whatever was put so far is still returned.
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Create the entry to the user's app
     * 
     * @param groupName
     *            The name of a group of entries.
     * @param entry
     *            The Textdata entry to create
     * @param onComplete
     *            A delegate object to handle completion or error, see
     *            OnCreateEntryComplete.
     */
    public static void createEntry(String groupName, TextdataEntry entry, OnCreateEntryComplete onComplete) {
        // Checks run in order: group name first, then entry size. entry must be non-null for the
        // size check.
        if (!isValidGroupName(groupName)) {
            onComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST,
                    "Illegal length of groupName"));
        } else if (!isValidEntry(entry)) {
            onComplete
                    .onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, "Illegal length of entry data"));
        } else {
            try {
                ApiClient client = NetworkClientFactory.getApiClient(false);
                JSONObject requestParams = new JSONObject();
                requestParams.put("textdataGroupName", groupName);
                requestParams.put("textdata", entry.toJsonObject());
                requestParams.put("appId", "@app");
                client.sendRequest("textdata.create", requestParams, new CreateEntryCallback(onComplete));
            } catch (JSONException e) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
            } catch (SDKException e) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    /**
     * Update the entry with new data
     * 
     * @param groupName
     *            The name of a group of entries.
     * @param entryId
     *            The Id of the entry to update.
     * @param entry
     *            Updated data to replace the entry specified by entryId.
     * @param onComplete
     *            A delegate object to handle completion or error, see
     *            OnUpdateEntryComplete.
     */
    public static void updateEntry(String groupName, String entryId, TextdataEntry entry,
            OnUpdateEntryComplete onComplete) {
        if (!isValidGroupName(groupName)) {
            onComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST,
                    "Illegal length of groupName"));
        } else if (!isValidEntry(entry)) {
            onComplete
                    .onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, "Illegal length of entry data"));
        } else {
            try {
                ApiClient client = NetworkClientFactory.getApiClient(false);
                JSONObject requestParams = new JSONObject();
                requestParams.put("textdataGroupName", groupName);
                // A single id string is sent here, unlike the array used by getEntries.
                requestParams.put("textdataId", entryId);
                requestParams.put("textdata", entry.toJsonObject());
                requestParams.put("appId", "@app");
                client.sendRequest("textdata.update", requestParams, new UpdateEntryCallback(onComplete));
            } catch (JSONException e) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
            } catch (SDKException e) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    /**
     * Delete the entry from the user's app
     * 
     * @param groupName
     *            The name of a group of entries.
     * @param entryId
     *            The Id of the entry to delete.
     * @param onComplete
     *            A delegate object to handle completion or error, see
     *            OnUpdateEntryComplete
     */
    public static void deleteEntry(String groupName, String entryId, OnUpdateEntryComplete onComplete) {
        // Only the group name is checked before sending. entryId is sent as given.
        if (!isValidGroupName(groupName)) {
            onComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST,
                    "Illegal length of groupName"));
        } else {
            try {
                ApiClient client = NetworkClientFactory.getApiClient(false);
                JSONObject requestParams = new JSONObject();
                requestParams.put("textdataGroupName", groupName);
                requestParams.put("textdataId", entryId);
                requestParams.put("appId", "@app");
                client.sendRequest("textdata.delete", requestParams, new UpdateEntryCallback(onComplete));
            } catch (JSONException e) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
            } catch (SDKException e) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    /**
     * Accepts any non-null name of at most 32 characters, including an empty one. A 32-character
     * name passes and a 33-character name fails.
     */
    private static boolean isValidGroupName(String groupName) {
        if (groupName == null || groupName.length() > 32) {
            return false;
        }
        return true;
    }

    /**
     * Measures the whole serialized object, keys and quoting included, not just data. The
     * serialized object must stay under 2048 characters: 2047 passes and 2048 fails. Each call
     * serializes the entry afresh.
     */
    private static boolean isValidEntry(TextdataEntry entry) {
        if (entry.toJsonObject().toString().length() >= 2048) {
            return false;
        }
        return true;
    }

}
