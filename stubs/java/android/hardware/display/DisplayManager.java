/*
 * Compile-only stand-in for the vendor firmware's DisplayManager members that the platform jar
 * lacks; at run time Robolectric loads the platform's own class first.
 */
package android.hardware.display;

public final class DisplayManager {

    public void setOtgMode(int mode) {
    }

    public int getOtgMode() {
        return 1;
    }
}
