/*
 * Turns Android touch events into a Control object for an on-screen layout of two stick pads plus
 * boost, weapon and item buttons. The constructor reads pixel sizes and user preferences for
 * padding, swapped sticks and layout type. notifySurfaceChanged computes every hit rectangle and
 * stick centre from the viewport; until it runs these fields stay 0 and no touch can hit a
 * control. handleTouch splits each event into action and pointer index. It hands down-events to
 * calcPressedControl, which gives pointers the move or fire stick. It turns finger offsets into
 * move and look values, and on release clears buttons and renumbers the stored pointer indices.
 */
package com.alralor.frg;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.alralor.erncon.R;
import com.alralor.frg.network.Control;

import java.lang.reflect.Method;

public class OnScreenControl extends TouchControl {


	/**
	 * Bounds of the left pad; X and Y are inclusive and X2 and Y2 exclusive in the hit tests of
	 * calcPressedControl.
	 */
	int moveStickX;
	int moveStickY;
	int moveStickX2;
	int moveStickY2;
	
	/**
	 * Centre of the left pad; finger offsets are measured from here.
	 */
	int moveStickMidX;
	int moveStickMidY;
	
	
	// right hand X, Y, X2, Y2
	int fireStickX;
	int fireStickY;
	int fireStickX2;
	int fireStickY2;

	/**
	 * Fire pad size: the dedicated fire dimensions when fighterType is set, otherwise the same
	 * square as the move pad.
	 */
	int fireWidth;
	int fireHeight;
	
	int fireStickMidX;
	int fireStickMidY;
	

	int boostX;
	int boostY;
	int boostX2;
	int boostY2;

	/**
	 * Top-left corner of the bar along the right edge; Y is 0 in layout B and bottom-anchored in
	 * layout A.
	 */
	int rightBarX;
	int rightBarY;
	
	int weaponX;
	int weaponY;
	int weaponX2;
	int weaponY2;
	
	int itemX;
	int itemY;
	int itemX2;
	int itemY2;
	
	/**
	 * Top-left drawing positions for icons centred in the weapon button (X, Y) and the item button
	 * (X2, Y2); X2 and Y2 are not right or bottom edges here.
	 */
	int itemImageX;
	int itemImageY;
	int itemImageX2;
	int itemImageY2;
	
	/**
	 * Radius of the look point around the screen centre: 0.375 of the shorter viewport side, for
	 * example 480 * 0.375 = 180 px on an 800x480 surface.
	 */
	float reticleDistance;

	boolean firstDown = false;
	boolean moreThanTwo = false;
	/**
	 * Pointer index that owns each stick, or -1 while no finger holds it.
	 */
	int moveIdx = -1;
	int fireIdx = -1;
	
	/**
	 * Button flags set on press; any release event clears all three, whichever finger lifted.
	 */
	boolean boostPressed = false;
	boolean item1Pressed = false;
	boolean swapSticks = false;
	boolean item2Pressed = false;

	
  	/**
  	 * Scratch offset vector overwritten by every stick calculation in handleTouch.
  	 */
  	final float[] tmpVector = new float[2];
	
	/**
	 * When true, the fire pad uses its own size, and the move stick drives the look point even
	 * while a fire finger is down.
	 */
	boolean fighterType = false;

	
	final boolean multiDistinct;
	final int rightBarWidth;
	final int rightBarHeight;
	final int controlPadWidthHeight;
	final int controlPadBoostWidth;
	final int controlPadBoostHeight;
	final int controlPadFireWidth;
	final int controlPadFireHeight;
	final int itemImageWidth;
	final int itemImageHeight;
	int itemImageXOffset;
	/**
	 * padding is the base gap; buttonPadding is the gap actually used between buttons, widened
	 * when the large padding option is on.
	 */
	final int padding;
	final int buttonPadding;
	
	/**
	 * Layout A places the fire pad bottom-right with buttons stacked above it; layout B places it
	 * top-right with buttons to its left.
	 */
	enum ControlType {A, B}
	final ControlType controlType;


	protected OnScreenControl(Context context) {
		super(context);
		multiDistinct = isMultitouchDistinct(context);
		
		final Resources res = context.getResources();
		rightBarWidth = res.getDimensionPixelSize(R.dimen.RightBarWidth);
		rightBarHeight = res.getDimensionPixelSize(R.dimen.RightBarHeight);
		
		controlPadWidthHeight = res.getDimensionPixelSize(R.dimen.ControlPadWidthHeight);
		controlPadBoostWidth = res.getDimensionPixelSize(R.dimen.ControlPadBoostWidth);
		controlPadBoostHeight = res.getDimensionPixelSize(R.dimen.ControlPadBoostHeight);
		controlPadFireWidth = res.getDimensionPixelSize(R.dimen.FireWidth);
		controlPadFireHeight = res.getDimensionPixelSize(R.dimen.FireHeight);

		itemImageWidth = res.getDimensionPixelSize(R.dimen.ItemImageWidth);
		itemImageHeight = res.getDimensionPixelSize(R.dimen.ItemImageHeight);
		itemImageXOffset = res.getDimensionPixelSize(R.dimen.ItemImageXOffset);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		padding = res.getDimensionPixelSize(R.dimen.ControlPadPadding);
		// default to false
		if (preferences.getBoolean(Options.USE_LARGE_PADDING, false)) {
			buttonPadding = res.getDimensionPixelSize(R.dimen.ControlPadLargePadding);
		} else {
			buttonPadding = padding;
		}

		swapSticks = preferences.getBoolean(Options.SWAP_STICKS, false);

		
		// "0" or null means no choice was made, so the layout follows the touchscreen. Any other
		// stored value must be exactly "A" or "B", since Enum.valueOf throws
		// IllegalArgumentException for anything else.
		String controlTypeString = preferences.getString(Options.ONSCREEN_CONTROL_TYPE, "0");
		if (null == controlTypeString || "0".equals(controlTypeString)) {
			// not set, pick one based on the touchscreen
			if (multiDistinct) {
				controlType = ControlType.A;				
			} else {
				controlType = ControlType.B;
			}
		} else {
			controlType = Enum.valueOf(ControlType.class, controlTypeString);
		}
		
	}
	
	public int getControlPadBoostWidth() {
		return controlPadBoostWidth;
	}

	public int getControlPadBoostHeight() {
		return controlPadBoostHeight;
	}


	@Override
	protected boolean isAllowAutoAim() {
		return false;
	}

	/**
	 * Looks up hasSystemFeature through reflection and calls it only when the SDK level string
	 * parses to 5 or more. Any exception, including a non-numeric SDK string or a missing method,
	 * leaves the result false.
	 */
	protected static boolean isMultitouchDistinct(Context context)
	{
		boolean hasMultitouchDistinct = false;
		try
		{
			if(Integer.parseInt(Build.VERSION.SDK) >= 5)
			{
				PackageManager pm = context.getPackageManager();
				Method method = pm.getClass().getMethod("hasSystemFeature", String.class);
				if(method != null)
				{
					Object res = method.invoke(pm, MULTITOUCH_DISTINCT_FEATURE);
					if(res instanceof Boolean)
					{
						hasMultitouchDistinct = (Boolean)res;
					}
				}
			}
		} 
		catch(Exception e)
		{
		}
		return hasMultitouchDistinct;
	}


	
	/**
	 * Tests the pointer against the rectangles in a fixed order (boost, weapon, item, left pad,
	 * right pad); the first hit wins, so an overlap favours the earlier control. A touch on a pad
	 * whose stick is already owned is ignored.
	 */
	void calcPressedControl(Control controlObj, MotionEvent motionEvent, int idx) {
		
		float x = motionEvent.getX(idx);
		float y = motionEvent.getY(idx);
		
		if (x >= boostX && x < boostX2 && y >= boostY && y < boostY2) {
			// changedBoost is true only when boost goes from off to on, not when it was already
			// held.
			changedBoost = !controlObj.playerBoost;
			controlObj.playerBoost = true;
			boostPressed = true;
		} else if (x >= weaponX && x < weaponX2 && y >= weaponY && y < weaponY2) {
			// The weapon button reports through item1Pressed, the item button through
			// item2Pressed.
			controlObj.item1Pressed = true;
			item1Pressed = true;
		} else if (x >= itemX && x < itemX2 && y >= itemY && y < itemY2) {
			controlObj.item2Pressed = true;
			item2Pressed = true;
		} else if (x >= moveStickX && x < moveStickX2 && y >= moveStickY && y < moveStickY2) {
			// with swapped sticks the left pad fires if the fire stick is available
			if (swapSticks && fireIdx == -1) {
				doFireStickPressed(controlObj, idx);
			} else {
				// if left stick is available then do its assignment
				if (moveIdx == -1) {
					doMoveStickPressed(idx);
				}
			}
		} else if (x >= fireStickX && x < fireStickX2 && y >= fireStickY && y < fireStickY2) {
			// with swapped sticks the right pad moves if the move stick is available
			if (swapSticks && moveIdx == -1) {
				doMoveStickPressed(idx);
			} else {
				// if right stick is available then assign it to fire
				if (fireIdx == -1) {
					doFireStickPressed(controlObj, idx);
				}
			}
		}

	}
	
	/**
	 * Claims the fire stick for this pointer; changedFiring marks an off-to-on change, and
	 * targeting is cleared whenever firing starts.
	 */
	private void doFireStickPressed (Control controlObj, int idx) {
		fireIdx = idx;
		changedFiring = !controlObj.playerFire;
		controlObj.playerTarget = false;
		controlObj.playerFire = true;
		// remember when firing started
		playerFireStartTime = SystemClock.uptimeMillis();
		// keep the move index distinct from the fire index
		if (moveIdx == idx) {
			++moveIdx;
		}
	}
	
	/**
	 * Claims the move stick for this pointer.
	 */
	private void doMoveStickPressed (int idx) {
		moveIdx = idx;
		// keep the fire index distinct from the move index
		if (fireIdx == idx) {
			++fireIdx;
		}
	}
	

	
	@Override
	public void handleTouch(MotionEvent motionEvent, Hittable playerObj, Control outputControl) {
		
		// The low byte holds the action and the pointer-id bits hold the pointer index; for
		// example 0x0105 gives action 5 (ACTION_POINTER_DOWN) and idx 1.
		int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
		int idx = (motionEvent.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		
		switch (action) {
		// ACTION_DOWN carries no pointer bits, so idx is 0 here.
		case MotionEvent.ACTION_DOWN:
			// With a live player, a first touch in the top-left region triggers the ability instead
			// of any control.
			if (playerObj != null && !playerObj.killMe && motionEvent.getX() < viewportW / 2 && motionEvent.getY() < superActivationRegionHeight) {
				outputControl.playerAbility = true;
			} else {
				calcPressedControl(outputControl, motionEvent, idx);
			}
			// fall through to move
		case MotionEvent.ACTION_MOVE:
			// ACTION_MOVE also carries no pointer bits, so idx is 0 and this branch only updates
			// pointer 0; the block after the switch handles pointer 1.
			if (idx == moveIdx) {
				if (swapSticks) {
					tmpVector[0] = motionEvent.getX(moveIdx) - fireStickMidX;
					tmpVector[1] = motionEvent.getY(moveIdx) - fireStickMidY;
				} else {
					tmpVector[0] = motionEvent.getX(moveIdx) - moveStickMidX;
					tmpVector[1] = motionEvent.getY(moveIdx) - moveStickMidY;
				}
				MathUtil.calcUnitVector(tmpVector);
				// Each component is scaled by Byte.MAX_VALUE and cast, so a component of 1 becomes
				// 127; finger distance from the centre does not enter, only direction.
				outputControl.playerMoveX = (byte) (tmpVector[0] * Byte.MAX_VALUE);
				outputControl.playerMoveY = (byte) (tmpVector[1] * Byte.MAX_VALUE);
				outputControl.clearMoveAfterUseX = false;
				outputControl.clearMoveAfterUseY = false;

				// look if no fire finger drawn or this is a fighter
				if (fireIdx == -1 || fighterType) {
					// Look point is the screen centre plus direction times reticleDistance; on
					// 800x480 with direction (0, -1) this gives (400, 60).
					outputControl.playerLookX = (short) (viewportW/2 + tmpVector[0] * reticleDistance);
					outputControl.playerLookY = (short) (viewportH/2 + tmpVector[1] * reticleDistance);
				}
			} else if (idx == fireIdx && !fighterType) {
				// right now camera sticks still update...
				// if the fire stick is still available and this isn't a fighter then interpret the right stick
				if (swapSticks) {
					tmpVector[0] = motionEvent.getX(fireIdx) - moveStickMidX;
					tmpVector[1] = motionEvent.getY(fireIdx) - moveStickMidY;
				} else {
					tmpVector[0] = motionEvent.getX(fireIdx) - fireStickMidX;
					tmpVector[1] = motionEvent.getY(fireIdx) - fireStickMidY;
				}
				MathUtil.calcUnitVector(tmpVector);

				outputControl.playerLookX = (short) (viewportW/2 + tmpVector[0] * reticleDistance);
				outputControl.playerLookY = (short) (viewportH/2 + tmpVector[1] * reticleDistance);

				// player touched the camera
				cameraEvent = GameController.CAMERA_LOOK;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (playerObj != null && !playerObj.killMe && motionEvent.getX(idx) < viewportW / 2 && motionEvent.getY(idx) < superActivationRegionHeight) {
				outputControl.playerAbility = true;
			} else {
				calcPressedControl(outputControl, motionEvent, idx);
			}
			break;
		}

		// the second pointer drives its stick whichever pointer caused the event
		if (motionEvent.getPointerCount() > 1) {
			if (1 == moveIdx) {
				if (swapSticks) {
					tmpVector[0] = motionEvent.getX(moveIdx) - fireStickMidX;
					tmpVector[1] = motionEvent.getY(moveIdx) - fireStickMidY;
				} else {
					tmpVector[0] = motionEvent.getX(moveIdx) - moveStickMidX;
					tmpVector[1] = motionEvent.getY(moveIdx) - moveStickMidY;
				}
				MathUtil.calcUnitVector(tmpVector);
				outputControl.playerMoveX = (byte) (tmpVector[0] * Byte.MAX_VALUE);
				outputControl.playerMoveY = (byte) (tmpVector[1] * Byte.MAX_VALUE);
				outputControl.clearMoveAfterUseX = false;
				outputControl.clearMoveAfterUseY = false;

				// look if no fire finger drawn or this is a fighter
				if (fireIdx == -1 || fighterType) {
					outputControl.playerLookX = (short) (viewportW/2 + tmpVector[0] * reticleDistance);
					outputControl.playerLookY = (short) (viewportH/2 + tmpVector[1] * reticleDistance);
				}
			} else if (1 == fireIdx && !fighterType) {
				// a fighter looks with the move stick
				if (fighterType) {
					if (swapSticks) {
						tmpVector[0] = motionEvent.getX(moveIdx) - fireStickMidX ;
						tmpVector[1] = motionEvent.getY(moveIdx) - fireStickMidY ;
					} else {
						tmpVector[0] = motionEvent.getX(moveIdx) - moveStickMidX;
						tmpVector[1] = motionEvent.getY(moveIdx) - moveStickMidY;
					}
				} else {
					if (swapSticks) {
						// swapped sticks: the left pad is the fire stick
						tmpVector[0] = motionEvent.getX(fireIdx) - moveStickMidX;
						tmpVector[1] = motionEvent.getY(fireIdx) - moveStickMidY;
					} else {
						tmpVector[0] = motionEvent.getX(fireIdx) - fireStickMidX;
						tmpVector[1] = motionEvent.getY(fireIdx) - fireStickMidY;
					}
				}
				MathUtil.calcUnitVector(tmpVector);

				outputControl.playerLookX = (short) (viewportW/2 + tmpVector[0] * reticleDistance);
				outputControl.playerLookY = (short) (viewportH/2 + tmpVector[1] * reticleDistance);
				
				// player touched the camera
				cameraEvent = GameController.CAMERA_LOOK;
			}
		}

		switch (action) {
		// Any lifted finger releases all buttons and boost; changedBoost records whether boost was
		// on before.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_POINTER_UP:
			boostPressed = false;
			item1Pressed = false;
			item2Pressed = false;
			
			// clear controls boost because this is no longer down
			changedBoost = outputControl.playerBoost;
			outputControl.playerBoost = false;
			
			if (idx == moveIdx) {
				moveIdx = -1;
				outputControl.playerMoveX = 0;
				outputControl.playerMoveY = 0;
			} else if (idx == fireIdx) {
				fireIdx = -1;
				changedFiring = outputControl.playerFire;
				outputControl.playerTarget = false;
				outputControl.playerFire = false;

				// allow the camera to recenter when there is no orientation sensor
				if (null == orientationSensor) {
					cameraEvent = GameController.CAMERA_RECENTER;
				}
			}
			// Android renumbers the remaining pointers after one lifts, so stored indices above it
			// shift down. With move 0 and fire 1, lifting 0 frees the move stick and fire becomes
			// 0.
			if (fireIdx > idx) {
				--fireIdx;
			}
			if (moveIdx > idx) {
				--moveIdx;
			}
			break;
		default:
			break;
		}
		
	}

	
	
	/**
	 * The layout reads viewportW and viewportH rather than the arguments, after the superclass
	 * call.
	 */
	@Override
	public void notifySurfaceChanged(int width, int height) {
		super.notifySurfaceChanged(width, height);

		// Move pad is a controlPadWidthHeight square in the bottom-left corner.
		moveStickX = 0;
		moveStickX2 = moveStickX + controlPadWidthHeight;
		moveStickY = viewportH - controlPadWidthHeight;
		moveStickY2 = viewportH;

		moveStickMidX = moveStickX + controlPadWidthHeight/2;
		moveStickMidY = moveStickY + controlPadWidthHeight/2;
		

		if (fighterType) {
			fireWidth = controlPadFireWidth;
			fireHeight = controlPadFireHeight;
		} else {
			fireWidth = controlPadWidthHeight;
			fireHeight = controlPadWidthHeight;
		}

		
		reticleDistance = Math.min(viewportW, viewportH) * 0.375f;
		
		rightBarX = viewportW - rightBarWidth;
		
		// Example for layout B with button size 60, buttonPadding 10 and fireStickX 700: boost
		// spans x 560..620 and weapon 630..690. Item sits at y 10, weapon at y 80, and boost at y
		// 25.
		if (controlType == ControlType.B) {
			rightBarY = 0;

			// fire stick here
			fireStickX = viewportW - fireWidth - rightBarWidth;
			fireStickX2 = viewportW - rightBarWidth;
			fireStickY = 0;
			fireStickY2 = fireHeight;
			
			fireStickMidX = fireStickX + fireWidth/2;
			fireStickMidY = fireStickY + fireHeight/2;
			
			boostX = fireStickX - controlPadBoostWidth * 2 - buttonPadding * 2;
			boostY = (int)(buttonPadding * 2.5f);
			boostX2 = boostX + controlPadBoostWidth;
			boostY2 = boostY + controlPadBoostHeight;

			weaponX = fireStickX - controlPadBoostWidth - buttonPadding;
			weaponX2 = weaponX + controlPadBoostWidth;
			weaponY = controlPadBoostHeight + 2 * buttonPadding;
			weaponY2 = weaponY + controlPadBoostHeight;
			
			itemX = weaponX;
			itemX2 = weaponX2;
			itemY = weaponY - controlPadBoostHeight - buttonPadding;
			itemY2 = itemY + controlPadBoostHeight;

			// Icons are centred in their button, then shifted left by itemImageXOffset.
			itemImageX = weaponX + controlPadBoostWidth/2 - itemImageWidth/2 - itemImageXOffset;
			itemImageY = weaponY + controlPadBoostHeight/2 - itemImageHeight/2;
			
			itemImageX2 = itemX + controlPadBoostWidth/2 - itemImageWidth/2 - itemImageXOffset;
			itemImageY2 = itemY + controlPadBoostHeight/2 - itemImageHeight/2;
			
		} else {
			// Boost and weapon columns sit directly against the right bar with no gap; weapon is
			// raised half a button above boost, and item sits above weapon, separated by
			// buttonPadding.
			rightBarY = viewportH - rightBarHeight;

			// fire stick here
			fireStickX = viewportW - fireWidth - rightBarWidth;
			fireStickX2 = viewportW - rightBarWidth;
			fireStickY = viewportH - fireHeight;
			fireStickY2 = fireStickY + fireHeight;
			
			fireStickMidX = fireStickX + fireWidth/2;
			fireStickMidY = fireStickY + fireHeight/2;
			
			boostX = rightBarX - controlPadBoostWidth * 2;
			boostY = fireStickY - controlPadBoostHeight - buttonPadding;
			boostX2 = boostX + controlPadBoostWidth;
			boostY2 = boostY + controlPadBoostHeight;
			
			weaponX = rightBarX - controlPadBoostWidth;
			weaponX2 = weaponX + controlPadBoostWidth;
			weaponY = boostY - controlPadBoostHeight/2;
			weaponY2 = weaponY + controlPadBoostHeight;
			
			itemX = weaponX;
			itemX2 = weaponX2;
			itemY = weaponY - controlPadBoostHeight - buttonPadding;
			itemY2 = itemY + controlPadBoostHeight;

			itemImageX = weaponX + controlPadBoostWidth/2 - itemImageWidth/2 - itemImageXOffset;
			itemImageY = weaponY + controlPadBoostHeight/2 - itemImageHeight/2;
			
			itemImageX2 = itemX + controlPadBoostWidth/2 - itemImageWidth/2 - itemImageXOffset;
			itemImageY2 = itemY + controlPadBoostHeight/2 - itemImageHeight/2;
		}
		
	}

	
}
