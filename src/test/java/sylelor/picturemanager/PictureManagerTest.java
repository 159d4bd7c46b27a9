package sylelor.picturemanager;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureManagerTest {

    private static void assertCorners(String lt, String rt, String lb, String rb) {
        assertEquals(lt, SystemProperties.get("persist.sys.keystone.lt"));
        assertEquals(rt, SystemProperties.get("persist.sys.keystone.rt"));
        assertEquals(lb, SystemProperties.get("persist.sys.keystone.lb"));
        assertEquals(rb, SystemProperties.get("persist.sys.keystone.rb"));
        // Every keystone set or reset also writes update "1".
        assertEquals("1", SystemProperties.get("persist.sys.keystone.update"));
    }

    @Test
    public void keystoneValuesMoveTheCornersInward() {
        PictureManager pm = PictureManager.getInstance();
        // The manager is a single shared instance and the properties persist, so the test starts
        // from a reset.
        pm.reset();
        pm.setKeyStoneForV(2);
        assertCorners("6,-12", "-6,-12", "0,0", "0,0");
        pm.setKeyStoneForH(-1);
        // The H setting combines with the V setting already made instead of replacing it.
        assertCorners("10,-12", "-6,-5", "10,0", "0,5");
        assertEquals(2, pm.getKeyStoneForV());
        assertEquals(-1, pm.getKeyStoneForH());

        pm.setKeyStoneForV(-1);
        assertCorners("0,0", "0,0", "3,6", "-3,6");
        pm.reset();
        assertCorners("0,0", "0,0", "0,0", "0,0");
        assertEquals(0, pm.getKeyStoneForV());
        assertEquals(0, pm.getKeyStoneForH());
    }
}
