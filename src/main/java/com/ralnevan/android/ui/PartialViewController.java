/*
 * Shows one web-backed dialog at a time for a fixed set of view types. show closes any visible
 * dialog, createDialog builds the dialog class for the type from the current activity and the
 * callback id, and buildUrl turns the params map into a page URL that the dialog loads as a
 * cancelable dialog without a title bar. The single controller keeps the latest dialog in a field,
 * which isDialogShowing and dismiss read.
 */
package com.ralnevan.android.ui;

import android.text.TextUtils;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfigKeyBuilder;
import com.ralnevan.android.DialogOptions;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PartialViewController {
	public static enum PartialViewType {
		FriendRequestSender, ShareMessage, UpgradeUser, PlayerInviter
	}

	private static PartialViewController instance = null;
	/**
	 * Latest dialog from show; dismiss clears it only while it is showing, so a dialog closed
	 * elsewhere stays referenced until the next show replaces it.
	 */
	private PartialViewDialog dialog = null;

	private PartialViewController() {
	}

	public static PartialViewController getInstance() {
		if (instance == null) {
			instance = new PartialViewController();
		}
		return instance;

	}

	private PartialViewDialog createDialog(PartialViewType type, int callbackId) throws SDKException {
		PartialViewDialog dialog = null;
		switch (type) {
		case FriendRequestSender:
			dialog = new FriendRequestSenderDialog(ActivityStorage.getInstance().getActivity(), callbackId);
			break;

		case ShareMessage:
			dialog = new ShareMessageDialog(ActivityStorage.getInstance().getActivity(), callbackId);
			break;

		case UpgradeUser:
			dialog = new UpgradeUserDialog(ActivityStorage.getInstance().getActivity(), callbackId);
			break;

		case PlayerInviter:
			dialog = new PlayerInviterDialog(ActivityStorage.getInstance().getActivity(), callbackId);
			break;

		// Unknown types return null, and show logs this and stops, so show never passes such a
		// type to buildUrl.
		default:
			Logger.warn("PartialViewController", "Invalid PartialViewType");
		}

		return dialog;
	}

	/**
	 * Splits every entry on commas, trims the pieces and drops null entries and space-only pieces;
	 * e.g. ["a, b", null, " ,c"] gives [a, b, c]. A null list gives an empty list.
	 */
	private List<String> parseIds(List<String> ids) {
		List<String> friendIds = new ArrayList<String>();
		if (ids == null) {
			return friendIds;
		}

		for (String id : ids) {
			if (id == null)
				continue;
			String[] idArray = id.split(",");
			for (String s : idArray) {
				if (!s.replaceAll(" ", "").isEmpty()) {
					friendIds.add(s.trim());
				}
			}
		}
		return friendIds;
	}

	private String buildUrl(PartialViewType type, HashMap<String, Object> params) throws SDKException {
		String url = null;
		switch (type) {
		case FriendRequestSender:
			url = ServerConfig.getInstance().getBaseUrl() + "/_pf_friend_request_sender?user_ids=";
			List<String> friendIds = parseIds((List<String>) params.get("userIds"));

			// With no ids, the URL is left ending in user_ids= with an empty value.
			if (friendIds == null || friendIds.size() <= 0) {
				Logger.debug("PartialViewController", "No user IDs set");
				break;
			}

			String idString = "";
			// Joins the ids with commas and then encodes the whole string, so [12, 34] becomes
			// 12,34 and then 12%2C34 in the URL.
			for (int i = 0; i < friendIds.size() - 1; i++) {
				idString += friendIds.get(i);
				idString += ",";
			}
			idString += friendIds.get(friendIds.size() - 1);
			try {
				url += URLEncoder.encode(idString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			break;

		case ShareMessage:
			url = ServerConfig.getInstance().getBaseUrl() + "/_pf_share_message";
			String imageUrl = (String) params.get("pictureUrl");
			String message = (String) params.get("message");
			String title = (String) params.get("title");

			// All three parameters are always present; a missing value becomes an empty string
			// after its = sign.
			try {
				url += "?img_path=" + ((imageUrl != null) ? URLEncoder.encode(imageUrl, "UTF-8") : "")
						+ "&title=" + ((title != null) ? URLEncoder.encode(title, "UTF-8") : "")
						+ "&message=" + ((message != null) ? URLEncoder.encode(message, "UTF-8") : "");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			break;

		case UpgradeUser:
			url = ServerConfig.getInstance().getUpgradeBaseUrl() + "/_quick_upgrade_sdk_pf?grade=";
			Ralnevan.TargetUserGrade targetGrade = (Ralnevan.TargetUserGrade) params.get("targetGrade");

			// A missing grade leaves the URL ending in grade= with no value.
			if (null == targetGrade) {
				Logger.error("PartialViewController", "Target user grade is empty");
				break;
			}

			String specifiedGrade = "";
			// DEFAULT maps to none, GRADE2 and GRADE3 to their digits, and any other constant
			// leaves specified_grade empty.
			switch (targetGrade) {
			case DEFAULT:
				specifiedGrade = "none";
				break;

			case GRADE2:
				specifiedGrade = "2";
				break;

			case GRADE3:
				specifiedGrade = "3";
				break;
			}
			url += targetGrade.toString() + "&specified_grade=" + specifiedGrade;

			break;

		case PlayerInviter:
			url = ServerConfig.getInstance().getBaseUrl() + "/_player_inviter?app_id=";
			url += ConfigKeyBuilder.getInstance().getAppId();

			String defaultContent = (String) params.get("defaultMessage");
			// content and image_url are added only for non-empty values, each passed through
			// encode.
			if (!TextUtils.isEmpty(defaultContent)) {
				url += "&content=";
				url += encode(defaultContent);
			}

			String invitationPictureUrl = (String) params.get("invitationPictureUrl");
			if (!TextUtils.isEmpty(invitationPictureUrl)) {
				url += "&image_url=";
				url += encode(invitationPictureUrl);
			}
			// _CODE and emoji are appended on every call, whatever params holds.
			url += "&_CODE=";
			url += encode("あ");
			url += "&emoji=1";

			break;

		default:
			Logger.warn("PartialViewController", "Invalid PartialViewType");
		}
		Logger.info("PartialViewController", "URL: " + url);
		return url;
	}

	/**
	 * Any visible previous dialog is dismissed before the new one replaces the field, and params
	 * are read only when a dialog was created.
	 */
	public void show(PartialViewType type, int callbackId, HashMap<String, Object> params) throws SDKException {
		if ((dialog != null) && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = createDialog(type, callbackId);
		if (dialog == null) {
			Logger.warn("PartialViewController", "Failed to create partial view dialog");
		} else {
			
			DialogOptions dialogOptions = new DialogOptions();
			dialogOptions.cancelable = true;
			dialogOptions.dismissOnTouchOutside = true;
			dialogOptions.showTitleBar = false;
			dialog.showUrl(buildUrl(type, params), dialogOptions);
		}
	}

	public boolean isDialogShowing() {
		return (dialog != null) && dialog.isShowing();
	}

	/**
	 * Clears the field after dismissing, so isDialogShowing reports false until the next show.
	 */
	public void dismiss() {
		if (isDialogShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/**
	 * Returns the UTF-8 form encoding, with spaces as +, or null when the encoding is unsupported.
	 */
	String encode(String string) {
		String encodedStr = null;
		try {
			encodedStr = URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return encodedStr;
	}
}
