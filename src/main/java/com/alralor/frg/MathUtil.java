package com.alralor.frg;

import android.content.res.Resources;
import android.util.FloatMath;
import android.util.Log;

import com.alralor.erncon.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Random;

import org.uncommons.maths.random.SecureRandomSeedGenerator;
import org.uncommons.maths.random.SeedException;
import org.uncommons.maths.random.XORShiftRNG;

public class MathUtil {
    public static final int NUM_BYTES_PER_FLOAT = 4;
    public static final int NUM_BYTES_PER_INT = 4;
    public static final float DEG_TO_RAD = (float)Math.PI / 180;
    public static final float FLOAT_PI = (float)Math.PI;
    public static final float RAD_TO_DEG = 180 / (float)Math.PI;
    
    public static final Random rand = createRNG();

    /**
     * Returns the smallest power of two that is at least val. For example, 5 gives 8, 8 gives 8,
     * and any val of 1 or less gives 1. Expects val no larger than 2^30.
     */
    public static final int nextPowerOf2(int val) {
        int result = 1;
        
        while(result < val) {
            result *= 2;
        }
        
        return result;
    }
    
    public static float abs(float val) {
        return (val < 0) ? (-val) : val;
    }
    
    /**
     * Normalizes vec[0] and vec[1] in place. For example, (3,4) becomes (0.6,0.8). A zero vector
     * is left as it is, so no NaN is produced.
     */
    public static void calcUnitVector(float[] vec) {
        float mag = calcVectorMagnitude(vec[0], vec[1]);
        
        // make sure we aren't moving with no velocity, or it will goof up our direction
        if (mag != 0) {
            vec[0] /= mag;
            vec[1] /= mag;
        }
    }
 
    public static float calcVectorMagnitude(float x, float y) {
        return FloatMath.sqrt(x * x + y * y);
    }
 
    public static float calcDistance(float x1, float y1, float x2, float y2) {
        return calcVectorMagnitude(x2 - x1, y2 - y1);
    }
    
    /**
     * Determines the angle of facing from the source location to the destination location.
     * @return an angle in degrees, from 0 up to (but not including) 360
     */
    public static float calculateFacing(float x, float y, float destX, float destY) {
        float angle = 0f;
        
        // The y difference is negated. With (x,y)=(0,0), a destination of (0,1) gives 0, (-1,1)
        // gives 45, (-1,0) gives 90, (0,-1) gives 180, (1,-1) gives 225, (1,0) gives 270 and (1,1)
        // gives 315. Equal points give 90.
        float deltaX = destX-x;
        float negDeltaY = -(destY-y);
        
        if (negDeltaY < 0) {
            if(deltaX > 0) {
                angle = 360f + (float)Math.atan(deltaX/negDeltaY)*RAD_TO_DEG;
            } 
            else if (deltaX < 0) {
                angle = (float)Math.atan(deltaX/negDeltaY)*RAD_TO_DEG;
            }
        } 
        else {
            if (negDeltaY > 0) {
                angle = 180f + (float)Math.atan(deltaX/negDeltaY)*RAD_TO_DEG;
            }
            else if (deltaX > 0) {
                angle = 270f;
            }
            else {
                angle = 90f;
            }
        }
        
        return angle;
    }
    
    /**
     * Scales by 65536, as a shift by 16 does, and adds 0.5 before the truncating cast. For
     * example, 0.5 gives 32768 and 1.0 gives 65536.
     */
    public static int floatToFixed(float val) {
        return (int)(val * 65536.0f + 0.5f);
    }
    
    public static Buffer createPolyBuffer(int width, int height) {
        // Offsets of half the size center the quad on the origin. For example, a width of 64 gives
        // an x from -32 to +32.
        return createPolyBuffer(width, height, -(width / 2f), -(height / 2f));
    }
    
    public static Buffer createPolyBuffer(int width, int height, float offX, float offY) {
        // 12 ints: four vertices of x, y, z, in the order (x0,y0), (x0+w,y0), (x0,y0+h),
        // (x0+w,y0+h).
        IntBuffer polyCoords = createIntBuffer(4 * 3);  // 4 vertices * 3 coordinates

        // Shifting by 16 turns whole units into 16.16 fixed point. For example, 2 becomes 131072.
        final int widthFixed = (width << 16);
        final int heightFixed = (height << 16);
        final int offXFixed = floatToFixed(offX);
        final int offYFixed = floatToFixed(offY);
        
        polyCoords.put(0, offXFixed);
        polyCoords.put(1, offYFixed);
        polyCoords.put(2, 0);   // Z-coord
        polyCoords.put(3, offXFixed + widthFixed);
        polyCoords.put(4, offYFixed);
        polyCoords.put(5, 0);
        polyCoords.put(6, offXFixed);
        polyCoords.put(7, offYFixed + heightFixed);
        polyCoords.put(8, 0);
        polyCoords.put(9, offXFixed + widthFixed);
        polyCoords.put(10, offYFixed + heightFixed);
        polyCoords.put(11, 0);
        
        return polyCoords;
    }
    
    /**
     * Creates a float buffer with the specified capacity.  Note that this is raw, direct buffer memory and will not be
     * de-allocated until after all references to the buffer are GC'd.
     * @param bufferSize number of float values to allocate space for
     */
    public static final FloatBuffer createFloatBuffer(int bufferSize) {
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(bufferSize * NUM_BYTES_PER_FLOAT);
        // Native byte order is used so values written through the typed view have the platform's
        // own layout.
        byteBuf.order(ByteOrder.nativeOrder());
        return byteBuf.asFloatBuffer();
    }
    
    /**
     * Creates an integer buffer with the specified capacity.  Note that this is raw, direct buffer memory and
     * will not be de-allocated until after all references to the buffer are GC'd.
     * @param bufferSize number of integer values to allocate space for
     */
    public static final IntBuffer createIntBuffer(int bufferSize) {
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(bufferSize * NUM_BYTES_PER_INT);
        byteBuf.order(ByteOrder.nativeOrder());
        return byteBuf.asIntBuffer();
    }
    
    public static final String getTimeString(Resources res, long milliseconds) {
        String timeFormat = res.getString(R.string.TimeFormat);
        // Minutes are whole and seconds keep the fraction. For example, 125500 ms gives 2 and 5.5.
        // The format must take a long followed by a float.
        long minutes = milliseconds/60000;
        float seconds = milliseconds%60000;
        seconds = seconds/1000f;
        return String.format(timeFormat, minutes, seconds);
    }
    
    public static final String getTimeStringHour(Resources res, long milliseconds) {
        String timeFormat = res.getString(R.string.TimeFormatHour);
        // For example, 3725500 ms gives 1 h, 2 min and 5.5 s.
        long hours = milliseconds/3600000;
        long minutes = (milliseconds%3600000)/60000;
        float seconds = milliseconds%60000;
        seconds = seconds/1000f;
        return String.format(timeFormat, hours, minutes, seconds);
    }
    
    /**
     * An XORShift generator with a secure seed. If no seed can be obtained, it falls back to
     * java.util.Random. This runs once, when the static rand field is initialized.
     */
    public static final Random createRNG() {
        Random rand = null;
        
        try {
            rand = new XORShiftRNG(new SecureRandomSeedGenerator());
        }
        catch(SeedException e) {
            Log.w(MathUtil.class.getSimpleName(), "Unable to create seed generator - falling back to java.util.Random", e);
            rand = new Random();
        }
        
        return rand;
    }
}
