/*
 * Checks the plugin calls that open other screens by reading the next activity Robolectric records
 * as started. strict() turns on activity checking so that only intents added through resolvable()
 * can be started, which is how the tests tell which candidate a method picked. Each resolvable()
 * adds to the earlier ones, so the order of steps within a test matters.
 */
package ai.fendalor.health;

import static ai.fendalor.health.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links, app settings and system settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  /** A device where only the activities made resolvable here can be started. */
  private static Device strict() {
    Device d = new Device(launch());
    shadowOf(d.app).checkActivities(true);
    return d;
  }

  private static void resolvable(Device d, Intent i) {
    ResolveInfo ri = new ResolveInfo();
    ri.activityInfo = new ActivityInfo();
    ri.activityInfo.packageName = "com.example.screen";
    ri.activityInfo.name = "Screen";
    shadowOf(d.app.getPackageManager()).addResolveInfoForIntent(i, ri);
  }

  /**
   * Returns the started intent's action, or null when none started. getNextStartedActivity removes
   * the entry it returns, so each call sees only its own start.
   */
  private static String opened(Device d, String plugin, String method) throws Exception {
    d.call(plugin, method, null);
    Intent i = shadowOf(d.activity).getNextStartedActivity();
    return i == null ? null : i.getAction();
  }

  @Test
  public void openUriReportsWhetherTheAppTheWebOrNothingOpened() throws Exception {
    Device d = strict();
    Object[] uris = { "uri", "music://album/1", "fallback", "https://music.example/album/1" };
    // Nothing resolves yet, so the result is none. Once the https fallback resolves it is web, and
    // once the music uri resolves too the app uri is preferred.
    assertEquals("none", data(d.call("FendalorActivity", "openUri", json(uris))).getString("opened"));
    resolvable(d, new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.example/album/1")));
    assertEquals("web", data(d.call("FendalorActivity", "openUri", json(uris))).getString("opened"));
    resolvable(d, new Intent(Intent.ACTION_VIEW, Uri.parse("music://album/1")));
    assertEquals("app", data(d.call("FendalorActivity", "openUri", json(uris))).getString("opened"));
  }

  @Test
  public void openAppSettingsOpensThisAppsDetails() throws Exception {
    Device d = new Device(launch());
    d.call("FendalorActivity", "openAppSettings", null);
    Intent i = shadowOf(d.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
    // The details screen is pointed at this app by a package: uri holding its application id.
    assertEquals("package:ai.fendalor.health", i.getDataString());
  }

  @Test
  public void settingsScreensOpenTheFirstOfTheirListThatResolves() throws Exception {
    Device d = strict();
    String m = "FendalorModes";
    resolvable(d, new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
    assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, opened(d, m, "openDndSettings"));
    resolvable(d, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, opened(d, m, "openGrayscaleSettings"));
    resolvable(d, new Intent(Settings.ACTION_DISPLAY_SETTINGS));
    assertEquals(Settings.ACTION_DISPLAY_SETTINGS, opened(d, m, "openDarkSettings"));
    resolvable(d, new Intent("android.settings.NIGHT_DISPLAY_SETTINGS"));
    // With both display and night display resolvable, night display opens, so it stands ahead of
    // display in that list.
    assertEquals("android.settings.NIGHT_DISPLAY_SETTINGS", opened(d, m, "openDarkSettings"));
    resolvable(d, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened(d, m, "openBatterySettings"));
    // With no matching screen nothing starts; registering the intent with this app's package uri
    // as data makes it open.
    assertNull(opened(d, m, "openExactAlarmSettings"));
    resolvable(d, new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:ai.fendalor.health")));
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened(d, m, "openExactAlarmSettings"));
  }
}
