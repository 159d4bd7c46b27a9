package p;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
  @Test public void t() throws Exception {
    android.content.Context c = RuntimeEnvironment.getApplication();
    android.provider.Settings.Global.putString(c.getContentResolver(), "x", "y");
    assertEquals("y", android.provider.Settings.Global.getString(c.getContentResolver(), "x"));
    assertEquals("com.zalverex.tm.cpe", c.getPackageName());
    System.out.println("R layout " + Class.forName("com.zalverex.tm.cpe.R$layout").getField("rom_notify_message").getInt(null));
  }
}
