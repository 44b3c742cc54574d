/*
 * Turns Android touch events into player control flags on a shared Control object. On a press, a
 * touch in the top band of the left half triggers the ability, a touch close to the view centre
 * turns boost on, and any other touch starts firing and targeting. Presses and moves then set the
 * look point, and lifting the finger stops fire and boost. getTouchControl chooses between this
 * class and OnScreenControl from a reflective multitouch check. notifySurfaceChanged supplies the
 * viewport width that the ability test needs; until it runs, viewportW is 0 and no touch at x >= 0
 * passes that test.
 */
package com.alralor.frg;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.alralor.erncon.R;
import com.alralor.frg.network.Control;

import java.lang.reflect.Method;

public class TouchControl {
    
    /**
     * Values for the type argument of getTouchControl.
     */
    public static final int SINGLE_TOUCH = 0;
    public static final int MULTI_TOUCH_STICKS = 1;
    
    /**
     * Set to CAMERA_LOOK on each press or move, and to CAMERA_RECENTER on release when no
     * orientation sensor is set; handleTouch never puts it back to CAMERA_NO_ACTION.
     */
    public int cameraEvent = GameController.CAMERA_NO_ACTION;
    public boolean changedBoost = false;
    public boolean changedFiring = false;
    public Sensor orientationSensor;
    public long playerFireStartTime;
    
    public int viewportW;
    public int viewportH;
    
    protected static final String MULTITOUCH_DISTINCT_FEATURE = "android.hardware.touchscreen.multitouch.distinct";
    protected static final String MULTITOUCH_FEATURE = "android.hardware.touchscreen.multitouch";
    
    protected final int superActivationRegionHeight;
    protected final int controlBoostWidth;
    protected final int controlBoostHeight;
    
    protected TouchControl(Context app) {
        Resources appRes = app.getResources();
        superActivationRegionHeight = appRes.getDimensionPixelSize(R.dimen.SuperTouchHeight);
        controlBoostWidth = appRes.getDimensionPixelSize(R.dimen.BoostTouchWidth);
        controlBoostHeight = appRes.getDimensionPixelSize(R.dimen.BoostTouchHeight);
    }
    
    /**
     * Calls PackageManager.hasSystemFeature through reflection, and only when the parsed SDK level
     * is 5 or higher. Any exception, such as a non-numeric SDK string or a missing method, is
     * swallowed and leaves the result false.
     */
    public static boolean hasMultitouch(Context context) {
        
        boolean multitouch = false;
        
        try {
            int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
            
            if (sdkVersion >= 5) {
                PackageManager packageManager = context.getPackageManager();
                Method method = packageManager.getClass().getMethod("hasSystemFeature", String.class);
                if (method != null) {
                    boolean hasMultitouch = (Boolean) method.invoke(packageManager, MULTITOUCH_FEATURE);
                    boolean hasDistinctMultitouch = (Boolean) method.invoke(packageManager, MULTITOUCH_DISTINCT_FEATURE);
                    
                    // Either multitouch feature is enough
                    multitouch = hasMultitouch || hasDistinctMultitouch;
                }
            }
        } catch (Exception e) {}
        return multitouch;
    }
    
    /**
     * Only a device with multitouch and type MULTI_TOUCH_STICKS gets an OnScreenControl;
     * SINGLE_TOUCH, no multitouch, or any other type value such as 2 all give a plain
     * TouchControl.
     */
    public static TouchControl getTouchControl(Context app, int type) {
        
        if (hasMultitouch(app) && type != SINGLE_TOUCH) {
            if (type == MULTI_TOUCH_STICKS) {
                return new OnScreenControl(app);
            }
            return new TouchControl(app);
        }
        return new TouchControl(app);
    }
    
    protected boolean isAllowAutoAim() {
        return true;
    }
    
    public void handleTouch(MotionEvent event, Hittable playerObj, Control ctrl) {
        
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // The touch's offset from the view centre, where the player is drawn.
                float possibleLookX = event.getX() - ctrl.viewX;
                float possibleLookY = event.getY() - ctrl.viewY;

                // Ability zone: left of half the viewport width and above
                // superActivationRegionHeight. With viewportW 800 and a height of 60, a press at
                // (300, 40) triggers it, while (500, 40) falls through to the boost or fire tests.
                if (playerObj != null && !playerObj.killMe
                        && event.getX() < viewportW / 2 && event.getY() < superActivationRegionHeight) {

                    ctrl.playerAbility = true;
                } else if (MathUtil.abs(possibleLookX) <= controlBoostWidth
                        && MathUtil.abs(possibleLookY) <= controlBoostHeight) {
                    
                    // The boost test is the touch lying within controlBoostWidth and
                    // controlBoostHeight of (viewX, viewY). With viewX 240 and a width of 40, x
                    // from 200 to 280 boosts. changedBoost is true only when boost goes from off
                    // to on.
                    changedBoost = !ctrl.playerBoost;
                    ctrl.playerBoost = true;
                } else {
                    ctrl.playerTarget = true;
                    ctrl.playerFire = true;
                    playerFireStartTime = SystemClock.uptimeMillis();
                }
                // falls through to update the look position
                
            case MotionEvent.ACTION_MOVE:
                
                // The cast to short drops the fraction. This is the raw touch point, not the offset
                // computed above.
                ctrl.playerLookX = (short) event.getX();
                ctrl.playerLookY = (short) event.getY();
                cameraEvent = GameController.CAMERA_LOOK;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                
                if (orientationSensor == null) {
                    cameraEvent = GameController.CAMERA_RECENTER;
                }
                
                // changedBoost is true only when boost was on before this release, mirroring the
                // off-to-on test made on press.
                changedBoost = ctrl.playerBoost;
                ctrl.playerTarget = true;
                ctrl.playerFire = false;
                ctrl.playerBoost = false;
                break;
        }
    }
    
    public void notifySurfaceChanged(int w, int h) {
        viewportW = w;
        viewportH = h;
    }
}
