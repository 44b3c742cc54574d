/*
 * Shows a splash image that fades in, then uses a hidden 64x64 GLSurfaceView to check whether the
 * device renders OpenGL in hardware before moving on. FrgGLConfigChooser picks an EGL config on
 * the GL thread, first requiring a config with no caveat and then without that rule, and in debug
 * mode it records a text log of every config it looks at. When the surface is created,
 * VendorTestRenderer reads the GL vendor and renderer strings and posts its decision to the
 * UI-thread handler. On hardware the splash fades out and InitializeGame starts. On the Android
 * software renderer a non-cancelable warning dialog turns off music, sound, camera tilt and
 * vibration, can send the chooser's log through GfxInfo, and then starts InitializeGame. If
 * building the test view throws, the activity goes straight to MainMenu instead.
 */
package com.alralor.frg;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alralor.erncon.R;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class Splash extends BaseGameActivity
{
	private static final String LOG_TAG = Splash.class.getSimpleName();
	static final boolean OLD_CHECK = false;
	
	/**
	 * Dialog id passed to showDialog by the software-renderer path and matched in onCreateDialog.
	 */
	private static final int WARNING_DIALOG = 0;

	/**
	 * The default OpenGL configuration, requiring hardware acceleration, and 16-bit color.
	 */
	private static final FrgGLConfig HW_ACCEL_ATTRIBUTES =
        new FrgGLConfig(5, 6, 5, 0, true);

    /**
     * A fall-back 16-bit color configuration that does not require hardware acceleration.
     */
    private static final FrgGLConfig SW_ACCEL_ATTRIBUTES =
        new FrgGLConfig(5, 6, 5, 0, false);
	
	/**
	 * Null if the GLSurfaceView constructor threw, which is why onResume and onPause check it
	 * first.
	 */
	GLSurfaceView glsurface;
	/**
	 * Shared by the GL thread, which calls chooseConfig, and the warning dialog's button, which
	 * reads the chooser's debug log to send as a report.
	 */
	FrgGLConfigChooser config;
	/**
	 * Created on the UI thread, so runnables the renderer posts from the GL thread run on the UI
	 * thread, where views can be animated and activities started.
	 */
	Handler handler;
	private ImageView splash;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		verifySwarmUser = false; //Don't verify swarm user
		// Any exception from starting the tracker session is swallowed, so analytics problems
		// never stop the splash from showing.
		try { if (BaseGameApplication.tracker != null) BaseGameApplication.tracker.startNewSession("UA-00000000-0", getApplication()); } catch (Exception ex) { }
		super.onCreate(savedInstanceState);
		CHEAT_COUNT = 0;

		// With readAgain false, each XML's defaults are written only the first time, so values the
		// player has changed are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.frg_preferences, false);
		PreferenceManager.setDefaultValues(this, R.xml.network_preferences, false);

		setContentView(R.layout.splash);
		// Debug mode decides whether the chooser builds its text log; outside debug mode it logs
		// nothing and there is no report data.
		config = new FrgGLConfigChooser(BaseGameApplication.isDebugMode(this));
		handler = new Handler();
		splash = (ImageView)findViewById(R.id.SplashImage);

		if (splash != null)
		{
			// Fades from invisible to opaque over 1.5 s; the accelerate factor of 2 makes the fade
			// start slowly and finish quickly.
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(1500);
			anim.setInterpolator(new AccelerateInterpolator(2.0f));
			splash.startAnimation(anim);
		}

		try
		{
			// The small surface view exists only to get a GL context, so the renderer can query
			// the driver's vendor and renderer strings.
			glsurface = new GLSurfaceView(this);
            glsurface.setEGLConfigChooser(config);
			glsurface.setRenderer(new VendorTestRenderer());

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(64, 64);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			glsurface.setLayoutParams(params);

			RelativeLayout rl = (RelativeLayout)findViewById(R.id.SplashLayout);
			rl.addView(glsurface);
		}
		catch (Exception ex)
		{
			// Any failure while setting up the test view skips the hardware check entirely and
			// opens MainMenu rather than InitializeGame.
			Log.e(LOG_TAG, "Unexpected error creating test GLSurfaceView - proceeding to main screen", ex);
			Intent mainIntent = new Intent(getApplicationContext(), MainMenu.class);
			startActivity(mainIntent);
			finish();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (glsurface != null)
			glsurface.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// GLSurfaceView must be paused with the activity so its render thread stops with it, and
		// onResume resumes it.
		if (glsurface != null)
			glsurface.onPause();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Leaving with Home finishes the splash; the delayed runnables then see isFinishing and
		// neither animate nor start another activity.
		if (!isFinishing())
			finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Not cancelable, so the back key cannot dismiss it; the continue button is the only way
		// forward.
		Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
		Typeface tf = BaseGameApplication.azerTypeRegular;

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);

		if (id == WARNING_DIALOG && tf != null)
		{
			dialog.setContentView(R.layout.no_hardware);

			TextView title = (TextView)dialog.findViewById(R.id.NoHardwareTitle);
			title.setTypeface(tf);

			TextView text = (TextView)dialog.findViewById(R.id.NoHardwareText);
			text.setTypeface(tf);

			final CheckBox cb = (CheckBox)dialog.findViewById(R.id.SendReportCheck);
			cb.setTypeface(tf);

			Button b = (Button)dialog.findViewById(R.id.NoHardwareContinueButton);
			b.setTypeface(tf);

			b.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					BaseGameApplication application = (BaseGameApplication)getApplication();

					// A report is sent only if the box is ticked and the chooser ran in debug
					// mode, because sw exists only then; it runs on its own thread so the UI is
					// not blocked.
					if (cb.isChecked() && application != null &&
							config != null && config.sw != null)
					{
						new Thread(new GfxInfo(application, config.sw.toString())).start();
					}

					// Turn off music, sound, camera tilt and vibration
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Splash.this);
      
					// InitializeGame opens only after the preferences are committed. commit writes
					// synchronously.
					if (prefs != null)
					{
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean(Options.MUSIC_TOGGLE, false);
						editor.putBoolean(Options.SOUND_TOGGLE, false);
						editor.putBoolean(Options.TILT_CAMERA_TOGGLE, false);
						editor.putBoolean(Options.VIBRATE_TOGGLE, false);
						editor.commit();

						startInitializeGame();
					}
				}
			});
		}

		return dialog;
	}

	/**
	 * Its callbacks run on the GLSurfaceView's render thread, not the UI thread.
	 */
	class VendorTestRenderer implements GLSurfaceView.Renderer
	{
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			String vendor = gl.glGetString(GL10.GL_VENDOR);
			Log.i(LOG_TAG, "OpenGL Vendor: " + vendor);
			String renderer = gl.glGetString(GL10.GL_RENDERER);
			Log.i(LOG_TAG, "OpenGL Renderer: " + renderer);
			String glVersion = gl.glGetString(GL10.GL_VERSION);
			Log.i(LOG_TAG, "OpenGL Version: " + glVersion);	
			boolean hasHardware = true;

			// Either string marks Android's software renderer; for example, vendor "Android" with
			// renderer "Android PixelFlinger" sends the activity down the warning-dialog path.
			if (vendor.contains("Android") || renderer.contains("Android PixelFlinger"))
				hasHardware = false;

			// Stores the app version string as custom variable 1 for analytics before branching.
			BaseGameActivity.setCustomVar(1, "AppVersion", BaseGameApplication.getVersionString(Splash.this), 1);

			// Only the vendor strings decide this branch; the chooser's own hasHardware flag is
			// not read here.
			if (Splash.this.config != null && hasHardware)
			{
				// The fade-out starts at 2.5 s and lasts 1.5 s, ending at 4.0 s. InitializeGame
				// opens at 3.9 s, just before the fade ends.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// Skipped if the splash is already finishing, for example after
						// onUserLeaveHint.
						if (!isFinishing())
						{
							AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
							anim.setDuration(1500);
							anim.setInterpolator(new AccelerateInterpolator(2.0f));
							splash.startAnimation(anim);
						}
					}
				}, 2500L);

				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isFinishing())
						{
							splash.setVisibility(View.INVISIBLE);
							startInitializeGame();
						}
					}
				}, 3900L);
			}
			else
			{
				// Software path: after 2.5 s the splash is hidden at once, with no fade, and the
				// warning dialog is shown instead of starting the game.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isFinishing())
						{
							splash.setVisibility(View.INVISIBLE);
							showDialog(WARNING_DIALOG);
						}
					}
				}, 2500L);
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) { }

		@Override
		public void onDrawFrame(GL10 gl)
		{
            // Clears the screen and then sleeps 200 ms, which limits the render thread to about
            // five frames a second while the test view is on screen.
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

            try {
            	Thread.sleep(200);
			} catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Called only on the UI thread, from a posted runnable or the dialog button; finishing removes
	 * the splash from the back stack.
	 */
	private void startInitializeGame()
	{
		Intent mainIntent = new Intent(getApplicationContext(), InitializeGame.class);
		startActivity(mainIntent);
		finish();
	}

	/**
	 * Chooses the EGL config for the test surface, falling back from the hardware target to the
	 * software target, and in debug mode writes each candidate's attributes to an in-memory log.
	 */
	static class FrgGLConfigChooser implements GLSurfaceView.EGLConfigChooser
	{
		/**
		 * Set to false when no config meets the hardware target and the fallback search runs.
		 */
		boolean hasHardware = true;
		/**
		 * sw and pw are both created only in debug mode, so every null check on them turns logging
		 * off outside debug mode.
		 */
		StringWriter sw;
		PrintWriter pw;

		public FrgGLConfigChooser(boolean debugConfig)
		{
			if (debugConfig)
			{
				sw = new StringWriter(256);
				pw = new PrintWriter(sw);
			}
		}

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
            if (pw != null)
            	pw.println("Narrow search");

            // Tries the hardware target first; a null result means no config without a caveat
            // matched, and the fallback search runs.
            EGLConfig result = selectConfig(HW_ACCEL_ATTRIBUTES, egl, display);

			if (result == null)
			{
                Log.w(LOG_TAG, "Could not find suitable hw accelerated EGLConfig.  Falling back to broad config search.");
                hasHardware = false;

                if (pw != null)
                	pw.println("Broad search");

                result = selectConfig(SW_ACCEL_ATTRIBUTES, egl, display);
            }

			if (result != null && pw != null)
			{
                pw.println();
                pw.println("Chose config:");
                printConfig(egl, display, result);
            }

			if (sw != null)
				sw.flush();

            // The whole debug log is written once as a single info entry and also stays in sw for
            // the warning dialog's report.
            if (sw != null)
            	Log.i(LOG_TAG, sw.toString());

            return result;
        }

		EGLConfig selectConfig(final FrgGLConfig target, final EGL10 egl, final EGLDisplay display)
		{
            // eglChooseConfig is called twice, first with a null array to learn how many configs
            // match, then to fill an array of exactly that size.
            final int[] numConfigs = new int[1];
            final int[] targetConfig = target.toEGLTargetConfig();
            egl.eglChooseConfig(display, targetConfig, null, 0, numConfigs);
            final EGLConfig[] configs = new EGLConfig[numConfigs[0]];
            egl.eglChooseConfig(display, targetConfig, configs, numConfigs[0], numConfigs);

            // Starting at MAX_VALUE means the first config whose RGBA can be read always becomes
            // the current best.
            int distance = Integer.MAX_VALUE;
            EGLConfig result = null;
            final int[] value  = new int[1];
            // If no configs match, the array is empty, the loop is skipped and null is returned,
            // which makes chooseConfig fall back.
            for (int i = 0; i < numConfigs[0] && i < configs.length; i++)
			{
                final EGLConfig cfg = configs[i];
                if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_DEPTH_SIZE, value))
				{
                    final int depth = value[0];
                    if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_STENCIL_SIZE, value))
					{
                        final int stencil = value[0];
                        // Both target values are always 0, so this check accepts every config
                        // whose depth and stencil sizes can be read.
                        if (depth >= target.depth && stencil >= target.stencil)
						{
                            int r = 0;
                            int g = 0;
                            int b = 0;
                            int a = 0;
                            // If any of the four colour sizes cannot be read, the config is still
                            // printed to the log but is not considered.
                            boolean error = false;

                            if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_RED_SIZE, value))
							{
                                r = value[0];
                            }
							else error = true;

                            if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_GREEN_SIZE, value))
							{
                                g = value[0];
                            }
							else error = true;

                            if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_BLUE_SIZE, value))
							{
                                b = value[0];
                            }
							else error = true;

                            if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_ALPHA_SIZE, value))
							{
                                a = value[0];
                            }
							else error = true;
  
                            if (cfg != null && pw != null)
								printConfig(egl, display, cfg);

                            if (!error)
							{
                                // Manhattan distance from the target colour sizes; for the 5/6/5/0
                                // target, an 8/8/8/8 config scores 3+2+3+8=16 and an exact 5/6/5/0
                                // config scores 0.
                                int currentDistance = Math.abs(r - target.r)
                                           + Math.abs(g - target.g)
                                           + Math.abs(b - target.b)
                                           + Math.abs(a - target.a);

                                if (pw != null)
                                	pw.println("Current Distance: " + currentDistance);

                                // The strict comparison keeps the earliest config when two have
                                // the same distance.
                                if (currentDistance < distance)
								{
                                    distance = currentDistance;
                                    result = cfg;
                                }
                            }
							else
							{
                                Log.i(LOG_TAG, "Was not able to grab RGBA from config.  Skipping this config.");
                            }
                        }
                    }
                }
            }
            return result;
        }

		/**
		 * Writes to pw without checking it; every caller checks first that pw is non-null.
		 */
		void printConfig(final EGL10 egl, final EGLDisplay display, final EGLConfig cfg)
		{
            pw.println();

            final int[] value = new int[1];
            if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_CONFIG_CAVEAT, value))
			{
                switch (value[0])
				{
                    case EGL10.EGL_SLOW_CONFIG:
                        pw.println("SLOW_CONFIG");
                        break;
                    case EGL10.EGL_NON_CONFORMANT_CONFIG:
                        pw.println("NON_CONFORMANT_CONFIG");
                        break;
                    case EGL10.EGL_NONE:
                        pw.println("NO CAVEATS");
                        break;
                    default:
                        pw.println("UNKNOWN CONFIG!!!!");
                        break;
                }
            }
			else
			{
                Log.i(LOG_TAG, "Unable to retrieve EGL_CONFIG_CAVEAT info");
            }

            if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_SURFACE_TYPE, value))
			{
                // EGL_SURFACE_TYPE is a bit mask, so each surface kind is tested on its own and
                // several lines may be printed.
                if ((value[0] & EGL10.EGL_WINDOW_BIT) == EGL10.EGL_WINDOW_BIT)
				{
                    pw.println("Supports WINDOW_BIT");
                }
                if ((value[0] & EGL10.EGL_PIXMAP_BIT) == EGL10.EGL_PIXMAP_BIT)
				{
                    pw.println("Supports PIXMAP_BIT");
                }
                if ((value[0] & EGL10.EGL_PBUFFER_BIT) == EGL10.EGL_PBUFFER_BIT)
				{
                    pw.println("Supports PBUFFER_BIT");
                }
            }

            if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_SAMPLE_BUFFERS, value))
			{
                pw.println("Sample buffers: " + value[0]);
            }

            if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_DEPTH_SIZE, value))
			{
            	pw.println("Depth size: " + value[0]);
            }

            if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_STENCIL_SIZE, value))
			{
            	pw.println("Stencil size: " + value[0]);
            }

            if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_BUFFER_SIZE, value))
			{
            	pw.println("Buffer Size: " + value[0]);
            }

            if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_RED_SIZE, value))
			{
                pw.println("R size: " + value[0]);
            }

            if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_GREEN_SIZE, value))
			{
                pw.println("G size: " + value[0]);
            }

            if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_BLUE_SIZE, value))
			{
                pw.println("B size: " + value[0]);
            }

            if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_ALPHA_SIZE, value))
			{
                pw.println("A size: " + value[0]);
            }

            if (egl.eglGetConfigAttrib(display, cfg, EGL10.EGL_NATIVE_RENDERABLE, value))
			{
            	pw.println("Native renderable: " + value[0]);
            }
        }
    }

	/**
	 * Target attributes for the EGL search: minimum RGBA sizes plus a flag that asks for configs
	 * with no caveat.
	 */
	static class FrgGLConfig
	{
        final boolean hwAccel;
		/**
		 * Always 0, so selectConfig never rejects a config for its depth or stencil size.
		 */
		final int depth = 0;
		final int stencil = 0;
		final int r;
		final int g;
		final int b;
		final int a;

		FrgGLConfig(int r, int g, int b, int a, boolean hwAccel)
		{
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
            this.hwAccel = hwAccel;
        }

		int[] toEGLTargetConfig()
		{
			// EGL attribute list of key-value pairs ending in EGL_NONE; colour sizes are minimums,
			// -1 is EGL's don't-care value, and in hardware mode EGL_CONFIG_CAVEAT set to EGL_NONE
			// excludes slow and non-conformant configs.
			return new int[] {
				EGL10.EGL_RED_SIZE, r,
				EGL10.EGL_GREEN_SIZE, g,
				EGL10.EGL_BLUE_SIZE, b,
				EGL10.EGL_ALPHA_SIZE, a,
				EGL10.EGL_SAMPLE_BUFFERS, -1,
				EGL10.EGL_SAMPLES, -1,
				EGL10.EGL_DEPTH_SIZE, -1,
				EGL10.EGL_STENCIL_SIZE, -1,
				EGL10.EGL_CONFIG_CAVEAT, hwAccel ? EGL10.EGL_NONE : -1,
				EGL10.EGL_NONE,
            };
        }
    }

	/**
	 * Carries the chooser's debug log to the application's report sender under the "graphics"
	 * category; it is started on a new thread so the network call stays off the UI thread.
	 */
	static class GfxInfo implements Runnable
	{
		BaseGameApplication app;
		String data;

		GfxInfo(BaseGameApplication app, String data)
		{
			this.data = data;
			this.app = app;
		}

		@Override
		public void run()
		{
			app.sendReport("http://reports.example/frg_error.php", "graphics", data);
		}
	}
}
