/*
 * Tests route recording through the FendalorActivity plugin with fixes fed by Device.location.
 * Points are stored only while not paused, and stop hands them back and clears the stored route.
 * startRoute after a lost process keeps or drops the saved points depending on resume.
 */
package ai.fendalor.health;

import static ai.fendalor.health.Jobs.*;
import static org.junit.Assert.*;

import android.Manifest;

import host.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GPS route recording in the foreground service. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
  static final String ACT = "FendalorActivity";

  @Test
  public void routeRecordsFixesWhileNotPausedAndStopReturnsThem() throws Exception {
    Device d = new Device(launch());
    // Without fine location permission, startRoute answers with this error instead of starting.
    assertEquals("no_location_permission", error(d.call(ACT, "startRoute", null)));
    d.grant(Manifest.permission.ACCESS_FINE_LOCATION);
    d.call(ACT, "startRoute", null);
    d.location(40.4168, -3.7038, 5f, null);
    d.location(40.4170, -3.7040, 4f, 655.0);
    JSONObject r = data(d.call(ACT, "getRoute", null));
    assertTrue(r.getBoolean("recording"));
    assertTrue(r.getBoolean("wanted"));
    JSONArray points = r.getJSONArray("points");
    assertEquals(2, points.length());
    assertEquals(40.4168, points.getJSONObject(0).getDouble("lat"), 1e-9);
    // The first fix had no altitude, so its point has no alt key at all rather than a zero.
    assertFalse(points.getJSONObject(0).has("alt"));
    assertEquals(655.0, points.getJSONObject(1).getDouble("alt"), 1e-9);

    d.call(ACT, "pauseRoute", null);
    // Arrives while paused and is dropped, so the count stays at two.
    d.location(40.5, -3.8, 5f, null);
    r = data(d.call(ACT, "getRoute", null));
    assertTrue(r.getBoolean("paused"));
    assertEquals(2, r.getJSONArray("points").length());
    d.call(ACT, "resumeRoute", null);
    d.location(40.4172, -3.7042, 5f, null);
    r = data(d.call(ACT, "getRoute", null));
    assertFalse(r.getBoolean("paused"));
    assertEquals(3, r.getJSONArray("points").length());

    assertEquals(3, data(d.call(ACT, "stopRoute", null)).getJSONArray("points").length());
    r = data(d.call(ACT, "getRoute", null));
    assertFalse(r.getBoolean("recording"));
    // After stop nothing is kept for a resume: there is no file and the route is not wanted.
    assertFalse(r.getBoolean("hasFile"));
    assertFalse(r.getBoolean("wanted"));
  }

  @Test
  public void aResumedRouteKeepsItsPointsAndAFreshOneDropsThem() throws Exception {
    Device d = new Device(launch());
    d.grant(Manifest.permission.ACCESS_FINE_LOCATION);
    d.call(ACT, "startRoute", null);
    d.location(40.4168, -3.7038, 5f, null);
    RouteService.recording = false;   // the app's process ended mid-route
    d.call(ACT, "startRoute", json("resume", true));
    // resume keeps the one saved point; a plain start after the same reset begins empty.
    assertEquals(1, data(d.call(ACT, "getRoute", null)).getJSONArray("points").length());
    RouteService.recording = false;
    d.call(ACT, "startRoute", null);
    assertEquals(0, data(d.call(ACT, "getRoute", null)).getJSONArray("points").length());
  }
}
