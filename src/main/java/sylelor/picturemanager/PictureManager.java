/*
 * Keeps four corner offsets on the singleton and publishes them as system properties. The vertical
 * and horizontal setters turn a signed step into corner coordinates, using scale factors read when
 * the instance is created. Each setter then stores the step and calls exec, which writes all four
 * corners and then an update flag. The horizontal setter changes only some fields, so the result
 * depends on earlier calls. reset zeroes every corner and both steps, then republishes.
 */
package sylelor.picturemanager;

import android.os.SystemProperties;

public class PictureManager {

    private Point pointLeftTop, pointRightTop, pointLeftBottom, pointRightBottom;
    /**
     * These factors are read once, when the instance is built, so later changes to these
     * properties have no effect until the process restarts.
     */
    private int hPrecious = SystemProperties.getInt("hvalue", 3);
    private int vPrecious = SystemProperties.getInt("vvalue", 6);
    private int yOffset = SystemProperties.getInt("vvvalue", 5);
    private int xOffset = SystemProperties.getInt("hhvalue", 10);
    private static PictureManager sInstance = null;

    private PictureManager() {
        pointLeftTop = new Point();
        pointRightTop = new Point();
        pointLeftBottom = new Point();
        pointRightBottom = new Point();
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building an instance.
     */
    public static PictureManager getInstance() {
        if (sInstance == null) {
            synchronized (PictureManager.class) {
                if (sInstance == null) {
                    sInstance = new PictureManager();
                }
            }
        }
        return sInstance;
    }

    class Point {
        int x, y;
    }

    //*************************************************AUTO
    private final String AUTO_KEY_STONE = "persist.auto.keystone";

    public boolean getAutoKeyStone() {
        return SystemProperties.getBoolean(AUTO_KEY_STONE, true);
    }

    public void setAutoKeyStone(boolean enable) {
        SystemProperties.set(AUTO_KEY_STONE, enable ? "true" : "false");
    }

    //*************************************************Vertical
    private final String V_KEY_STONE = "persist.v.keystone";

    public int getKeyStoneForV() {
        return SystemProperties.getInt(V_KEY_STONE, 0);
    }

    public void setKeyStoneForV(int value) {
        // With the default factors 3 and 6, a step of 2 sets both top points to x=6, y=12 and
        // zeroes both bottom points. A step of -2 gives the same numbers to the bottom points
        // instead.
        if (value >= 0) {
            pointLeftTop.x = value * hPrecious;
            pointLeftTop.y = value * vPrecious;
            pointRightTop.x = value * hPrecious;
            pointRightTop.y = value * vPrecious;
            pointLeftBottom.x = 0;
            pointLeftBottom.y = 0;
            pointRightBottom.x = 0;
            pointRightBottom.y = 0;
        } else {
            pointLeftBottom.x = -value * hPrecious;
            pointLeftBottom.y = -value * vPrecious;
            pointRightBottom.x = -value * hPrecious;
            pointRightBottom.y = -value * vPrecious;
            pointLeftTop.x = 0;
            pointLeftTop.y = 0;
            pointRightTop.x = 0;
            pointRightTop.y = 0;
        }
        SystemProperties.set(V_KEY_STONE, value + "");
        exec();
    }

    //*************************************************Horizontal
    private final String H_KEY_STONE = "persist.h.keystone";

    public int getKeyStoneForH() {
        return SystemProperties.getInt(H_KEY_STONE, 0);
    }

    public void setKeyStoneForH(int value) {
        // A positive step sets only the y of the left points and the x of the right points. All
        // other fields keep their values from the last vertical call. For example, a step of 1
        // gives the left points y=5 and the right points x=10.
        if (value >= 0) {
            pointLeftTop.y = value * yOffset;
            pointLeftBottom.y = value * yOffset;
            pointRightTop.x = value * xOffset;
            pointRightBottom.x = value * xOffset;
        } else {
            pointRightTop.y = -value * yOffset;
            pointRightBottom.y = -value * yOffset;
            pointLeftTop.x = -value * xOffset;
            pointLeftBottom.x = -value * xOffset;
        }
        SystemProperties.set(H_KEY_STONE, value + "");
        exec();
    }

    private void exec() {
        // Signs are applied at format time. A left-top point at x=6, y=12 is written as "6,-12",
        // and the right points always have their x negated.
        SystemProperties.set("persist.sys.keystone.lt", pointLeftTop.x + "," + -pointLeftTop.y);
        SystemProperties.set("persist.sys.keystone.rt", -pointRightTop.x + "," + -pointRightTop.y);
        SystemProperties.set("persist.sys.keystone.lb", +pointLeftBottom.x + "," + +pointLeftBottom.y);
        SystemProperties.set("persist.sys.keystone.rb", -pointRightBottom.x + "," + +pointRightBottom.y);
        // This is written last, after all four corner properties are set.
        SystemProperties.set("persist.sys.keystone.update", "1");
    }

    public void reset() {
        pointLeftBottom.x = 0;
        pointLeftBottom.y = 0;
        pointLeftTop.x = 0;
        pointLeftTop.y = 0;
        pointRightBottom.x = 0;
        pointRightBottom.y = 0;
        pointRightTop.x = 0;
        pointRightTop.y = 0;
        // Storing 0 for both steps makes both getters return 0 after a reset.
        SystemProperties.set(V_KEY_STONE, 0 + "");
        SystemProperties.set(H_KEY_STONE, 0 + "");
        exec();
    }
}
