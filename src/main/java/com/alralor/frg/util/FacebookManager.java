/*
 * Singleton wrapper over the Facebook SDK client: initialize stores the client in the static FB
 * field along with the application context, and every other call goes through that client. Graph
 * responses arrive as JSON strings, and one shared Jackson ObjectMapper maps them into private
 * holder classes with data and error fields; the friend and request lookups return an empty list
 * when nothing parses. Permission checks require every entry of FB_PERMISSIONS to be granted, and
 * isAccessTokenValid combines this with the session check while catching any exception.
 */
package com.alralor.frg.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.alralor.erncon.R;
import com.facebook.android.Facebook;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Utilities for FaceBook integration
 *
 */
public class FacebookManager {

	/**
	 * Static and shared by all callers; it stays null until initialize runs, and every method
	 * except isAccessTokenValid uses it without a null check, so before that they throw
	 * NullPointerException.
	 */
	public static Facebook FB = null;

	/**
	 * Requested in authorize and checked one by one in isFacebookPermissionsValid, so a name added
	 * here is both asked for and required.
	 */
	public static final String[] FB_PERMISSIONS = new String[] {"publish_actions", "publish_stream"};

	private static final String LOG_TAG = FacebookManager.class.getSimpleName();

	private static final FacebookManager instance = new FacebookManager();

	private FacebookManager() {
	}

	private final ObjectMapper mapper = new ObjectMapper();

	private Context appContext;
	
	public static FacebookManager getInstance() {
		return instance;
	}

	public void initialize(Facebook fb, Context appContext) {
		FB = fb;
		this.appContext = appContext;
	}

	/**
	 * Stores the token and its expiry under "access_token" and "access_expires" in the private
	 * "fb_prefs" preferences; commit writes synchronously. appContext must already be set by
	 * initialize.
	 */
	public void saveFacebookToken() {
		SharedPreferences prefs = appContext.getSharedPreferences("fb_prefs", Context.MODE_PRIVATE);

		prefs.edit().putString("access_token", FB.getAccessToken())
		.putLong("access_expires", FB.getAccessExpires())
		.commit();
	}

	public boolean isFacebookPermissionsValid() throws MalformedURLException, IOException {
		boolean valid = false;
		
		String response = FB.request("me/permissions");
		
		if (response != null) {
			PermissionsResponse pr = mapper.readValue(response, PermissionsResponse.class);
			if (pr != null) {
				// Only the first map in data is read, and a permission counts as granted only when
				// its value is the string "1", so a missing key or "0" returns false at once; e.g.
				// {"publish_actions":"1"} without publish_stream gives false.
				if (pr.getData() != null && !pr.getData().isEmpty()) {
					Map<String, String> permissions = pr.getData().get(0);
					for (String perm : FB_PERMISSIONS) {
						if (! "1".equals(permissions.get(perm))) {
							return false;
						}
					}
					valid = true;
				} else if (pr.getError() != null) {
					Log.d(LOG_TAG, "Facebook permissions error: " + pr.getError().getMessage() + " " + pr.getError().getType());
				}
			}
		}
		return valid;
	}
	
	public List<FacebookUser> getFriends() throws MalformedURLException, IOException {
		String response = FB.request("me/friends");
		
		if (response != null) {
			UserListResponse result = mapper.readValue(response, UserListResponse.class);
			if (result != null && result.getData() != null) {
				return result.getData();
			}
		}

		return Collections.emptyList();
	}
	
	public void authorize(Activity activity, Facebook.DialogListener listener) {
		FB.authorize(activity, FB_PERMISSIONS, listener);

	}

	public boolean isAccessTokenValid() {
		boolean result = false;
		try {
			
			if (FB != null) {
				// Any exception from the Graph request or the JSON parsing is logged and yields
				// false, so callers cannot tell a network failure from a missing permission.
				result = FB.isSessionValid() && isFacebookPermissionsValid();
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Unexpected error verifying permissions", ex);		
		}
		
		return result;
	}
	
	
	/**
	 * Target for mapper.readValue: the JSON fields "data" and "error" are filled through these
	 * setters.
	 */
	private static class PendingRequestsResponse {
		private List<FacebookAppRequest> data;
		private FacebookErrorResponse error;

		/**
		 * @return the data
		 */
		public List<FacebookAppRequest> getData() {
			return data;
		}

		/**
		 * @param data the data to set
		 */
		public void setData(List<FacebookAppRequest> data) {
			this.data = data;
		}

		/**
		 * @return the error
		 */
		public FacebookErrorResponse getError() {
			return error;
		}

		/**
		 * @param error the error to set
		 */
		public void setError(FacebookErrorResponse error) {
			this.error = error;
		}
	}
	
	/**
	 * Returns the parsed data list, or an immutable empty list when the response is null or has no
	 * data, so callers must not add to the empty result.
	 */
	public List<FacebookAppRequest> getPendingRequests() throws MalformedURLException, IOException {
		String response = FB.request("me/apprequests");
		
		if (response != null) {
			PendingRequestsResponse result = mapper.readValue(response, PendingRequestsResponse.class);
			if (result != null && result.getData() != null) {
				return result.getData();
			}
		}

		return Collections.emptyList();
	}
	
	private static class PermissionsResponse {
		private List<Map<String, String>> data;
		private FacebookErrorResponse error;
		/**
		 * @return the data
		 */
		public List<Map<String, String>> getData() {
			return data;
		}
		/**
		 * @param data the data to set
		 */
		public void setData(List<Map<String, String>> data) {
			this.data = data;
		}
		/**
		 * @return the error
		 */
		public FacebookErrorResponse getError() {
			return error;
		}
		/**
		 * @param error the error to set
		 */
		public void setError(FacebookErrorResponse error) {
			this.error = error;
		}
	}
	
	private static class UserListResponse {
		private List<FacebookUser> data;
		private FacebookErrorResponse error;
		/**
		 * @return the data
		 */
		public List<FacebookUser> getData() {
			return data;
		}
		/**
		 * @param data the data to set
		 */
		public void setData(List<FacebookUser> data) {
			this.data = data;
		}
		/**
		 * @return the error
		 */
		public FacebookErrorResponse getError() {
			return error;
		}
		/**
		 * @param error the error to set
		 */
		public void setError(FacebookErrorResponse error) {
			this.error = error;
		}
	}
	
	/**
	 * Asks only for id, name and username; returns null when the request gives no response string,
	 * otherwise the parsed user.
	 */
	public FacebookUser getMe() throws MalformedURLException, IOException {
		Bundle params = new Bundle(1);
		params.putString("fields", "id,name,username");
		String response = FB.request("me", params);
		
		return (response != null ?  mapper.readValue(response, FacebookUser.class) : null);

	}
	
	/**
	 * Opens the app-request dialog limited to friends not yet using the app, carrying inviteId in
	 * the request's data field; the title comes from a string resource through appContext, so
	 * initialize must have run.
	 */
	public void launchInviteDialog(final Activity activity, String inviteId, Facebook.DialogListener listener) {		
		Bundle parameters = new Bundle(5);
		parameters.putString("message", "Join me in ErnCon!");		
		parameters.putString("filters", "app_non_users");
		parameters.putString("data", inviteId);
		parameters.putString("title", appContext.getResources().getString(R.string.InviteDialogTitle));
		
		FB.dialog(activity, "apprequests", parameters, listener);		
	}

}
