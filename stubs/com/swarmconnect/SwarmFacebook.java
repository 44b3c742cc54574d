// Stand-in for the Swarm SDK's Facebook sign-in helper (com.swarmconnect.SwarmFacebook): records its settings, signs nobody in.
package com.swarmconnect;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SwarmFacebook {
	static boolean singleSignOn;
	static String appId;

	public static void enableSingleSignOn() {
		singleSignOn = true;
	}

	public static void initialize(Context context, String facebookAppId) {
		appId = facebookAppId;
	}

	public static void authorizeCallback(int requestCode, int resultCode, Intent data) {
		Log.i("Swarm", "Facebook result " + requestCode + "/" + resultCode + " for app " + appId + " (no Facebook sign-in in this stand-in)");
	}
}
