package ai.fendalor.health;

import static org.junit.Assert.*;

import android.content.Intent;

import host.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void startsWithEveryPluginRegistered() throws Exception {
    Device d = new Device(new Intent(Intent.ACTION_MAIN));
    for (String p : new String[] { "FendalorActivity", "FendalorCalendar", "FendalorBilling", "FendalorAuth",
        "FendalorModes", "FendalorUpdater", "FendalorSecure", "FendalorShare", "FendalorTheme" }) {
      assertNotNull(p, d.bridge.getPlugin(p));
    }
    JSONObject r = d.call("FendalorBilling", "getProducts", null);
    System.out.println(r);
    System.out.println(System.currentTimeMillis() + " " + new java.util.Date());
  }
}
