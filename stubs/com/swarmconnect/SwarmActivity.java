// Stand-in for the Swarm SDK's activity base class (com.swarmconnect.SwarmActivity): a plain Activity.
package com.swarmconnect;

import android.app.Activity;

public class SwarmActivity extends Activity {
}
