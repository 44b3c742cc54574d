// Stand-in for the old Facebook Android SDK class (com.facebook.android.Facebook): a local session answering the Graph paths the game asks.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The local Facebook user comes from the system properties facebook.userId, facebook.name and
 * facebook.username (defaults "1", "Pilot", "pilot"); facebook.friends lists friends as "id:name,...".
 */
public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();
	}

	private static final long SESSION_MILLIS = 2 * 60 * 60 * 1000L;

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private final Set<String> granted = new LinkedHashSet<String>();
	private long lastRequestId;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** Completes at once with a token made here, granting the permissions asked for. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "|" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
		granted.addAll(Arrays.asList(permissions));
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_MILLIS / 1000));
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < accessExpires;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle());
	}

	public String request(String graphPath, Bundle params) throws MalformedURLException, IOException {
		try {
			if (!isSessionValid())
				return error("An active access token must be used to query information about the current user.", "OAuthException");
			if ("me".equals(graphPath)) {
				JSONObject me = new JSONObject().put("id", System.getProperty("facebook.userId", "1"))
						.put("name", System.getProperty("facebook.name", "Pilot"))
						.put("username", System.getProperty("facebook.username", "pilot"));
				return me.toString();
			}
			JSONArray data = new JSONArray();
			if ("me/friends".equals(graphPath)) {
				for (String entry : System.getProperty("facebook.friends", "").split(",")) {
					String[] idName = entry.split(":", 2);
					if (idName[0].trim().length() > 0)
						data.put(new JSONObject().put("id", idName[0].trim()).put("name", idName.length > 1 ? idName[1] : ""));
				}
			}
			else if ("me/permissions".equals(graphPath)) {
				JSONObject permissions = new JSONObject();
				for (String permission : granted)
					permissions.put(permission, 1);
				data.put(permissions);
			}
			// me/apprequests: requests other users sent; there are none here.
			else if (!"me/apprequests".equals(graphPath)) {
				return error("Unknown path components: /" + graphPath, "OAuthException");
			}
			return new JSONObject().put("data", data).toString();
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static String error(String message, String type) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type)).toString();
	}

	/** Only the app requests dialog exists here; it completes with a new request id. */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if ("apprequests".equals(action) && isSessionValid()) {
			Bundle values = new Bundle();
			values.putString("request", String.valueOf(++lastRequestId));
			listener.onComplete(values);
		}
		else {
			listener.onCancel();
		}
	}
}
