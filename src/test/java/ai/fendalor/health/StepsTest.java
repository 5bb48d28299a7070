/*
 * Exercises the step features of the FendalorActivity plugin against a Device with a simulated
 * step counter, clock and alarms. It covers status, permission, readings, the foreground step
 * stream, the sampling alarm, the daily goal notification, localised strings and sleep sampling.
 * Steps are fed as totals since boot through Device.steps, which syncs afterwards, and waitMinutes
 * moves the clock and fires alarms that fall due. Two tests call StepSampler directly to check the
 * day's step arithmetic.
 */
package ai.fendalor.health;

import static ai.fendalor.health.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import host.Device;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Activity status, permission, step readings, sampling, goal, sleep, texts. */
@RunWith(RobolectricTestRunner.class)
public class StepsTest {
  static final String ACT = "FendalorActivity";

  @Test
  public void statusReportsSensorsPermissionAndFlags() throws Exception {
    Device d = new Device(launch());
    JSONObject s = data(d.call(ACT, "status", null));
    // With no sensor added yet there is no step counter, the permission is prompt, and goal
    // notifications default to on.
    assertFalse(s.getBoolean("stepCounter"));
    assertEquals("prompt", s.getString("permission"));
    assertFalse(s.getBoolean("recognition"));
    assertTrue(s.getBoolean("goalNotify"));
    d.stepCounter();
    d.grant(Manifest.permission.ACTIVITY_RECOGNITION);
    d.call(ACT, "setStepConfig", json("goalNotify", false));
    s = data(d.call(ACT, "status", null));
    assertTrue(s.getBoolean("stepCounter"));
    assertEquals("granted", s.getString("permission"));
    assertFalse(s.getBoolean("goalNotify"));
    // sdk is the API level the test runs at, expected to be 35.
    assertEquals(35, s.getInt("sdk"));
  }

  @Test
  public void grantingTheActivityPermissionSchedulesSampling() throws Exception {
    Device d = new Device(launch());
    // send does not wait, leaving the permission request open; reply answers it from what is
    // granted, which here is granted.
    String id = d.send(ACT, "requestActivityPermission", null);
    d.grant(Manifest.permission.ACTIVITY_RECOGNITION);
    assertEquals("granted", data(d.reply(id)).getString("permission"));
    // Once permission is granted, the step-sampling alarm is scheduled.
    assertNotNull(alarm(d.app, StepSampleReceiver.class));
    shadowOf(d.app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
    assertEquals("denied", data(d.call(ACT, "requestActivityPermission", null)).getString("permission"));
  }

  @Test
  public void readStepsAndSampleNowGiveTheCounterOrNull() throws Exception {
    Device d = new Device(launch());
    d.grant(Manifest.permission.ACTIVITY_RECOGNITION);
    d.stepCounter();
    // After a six-second wait (0.1 minutes) with no sensor event, the reply has available true and
    // count null.
    String id = d.send(ACT, "readSteps", null);
    d.waitMinutes(0.1);
    JSONObject r = data(d.reply(id));
    assertTrue(r.getBoolean("available"));
    assertTrue(r.isNull("count"));
    d.steps(1200);
    assertEquals(1200, data(d.call(ACT, "readSteps", null)).getLong("count"));
    d.steps(1300);
    assertEquals(1300, data(d.call(ACT, "sampleNow", null)).getLong("count"));
    assertEquals(2, data(d.call(ACT, "getStepSamples", null)).getJSONArray("samples").length());
  }

  /**
   * Counts bridge messages sent to the listener's callbackId that carry data.
   */
  private static int stepEvents(Device d, String listener) throws Exception {
    int n = 0;
    for (JSONObject m : d.messages()) if (listener.equals(m.optString("callbackId")) && m.has("data")) n++;
    return n;
  }

  @Test
  public void stepWatchStreamsAtMostEveryFiveSecondsWhileInTheForeground() throws Exception {
    Device d = new Device(launch());
    d.grant(Manifest.permission.ACTIVITY_RECOGNITION);
    assertEquals("unavailable", error(d.call(ACT, "startStepWatch", null)));
    d.stepCounter();
    String listener = d.send(ACT, "addListener", json("eventName", "steps"));
    d.call(ACT, "startStepWatch", null);
    d.steps(100);
    // 100 and 110 fall within the same five seconds, so only the first is streamed; after six
    // seconds, 120 goes out.
    d.steps(110);
    assertEquals(1, stepEvents(d, listener));
    d.waitMinutes(0.1);
    d.steps(120);
    assertEquals(2, stepEvents(d, listener));
    d.call(ACT, "stopStepWatch", null);
    d.waitMinutes(0.1);
    // The watch is stopped, so 130 is not streamed.
    d.steps(130);
    assertEquals(2, stepEvents(d, listener));
    d.call(ACT, "startStepWatch", null);   // the counter reports 130 to the new listener
    assertEquals(3, stepEvents(d, listener));
    // Pausing the activity leaves the foreground, so even six seconds later 140 is not streamed.
    d.controller.pause();
    d.waitMinutes(0.1);
    d.steps(140);
    assertEquals(3, stepEvents(d, listener));
  }

  @Test
  public void samplingAlarmRecordsTheDaysStepsUntilTurnedOff() throws Exception {
    Device d = new Device(launch());
    d.grant(Manifest.permission.ACTIVITY_RECOGNITION);
    set(2, 10, 0);
    // At day 2 10:00, 5000 is sampled by hand. With stepsOn the alarm records 5200 within 15
    // minutes, so the day counts 5200 - 5000 = 200.
    d.steps(5000);
    d.call(ACT, "sampleNow", null);
    d.call(ACT, "setStepConfig", json("stepsOn", true));
    d.steps(5200);
    d.waitMinutes(15);
    JSONObject r = data(d.call(ACT, "getStepSamples", json("since", 0)));
    assertEquals(2, r.getJSONArray("samples").length());
    assertEquals(StepSampler.day(day(2, 10, 15)), r.getString("dayKey"));
    assertEquals(200, r.getLong("daySteps"));
    assertNotNull(alarm(d.app, StepSampleReceiver.class));
    // Turning stepsOn off cancels the sampling alarm.
    d.call(ACT, "setStepConfig", json("stepsOn", false));
    assertNull(alarm(d.app, StepSampleReceiver.class));
  }

  @Test
  public void daysStepsCountAResetCounterFromZeroAndStartAgainAtMidnight() {
    Context c = RuntimeEnvironment.getApplication();
    StepSampler.record(c, 1000, day(2, 22, 0));
    StepSampler.record(c, 1500, day(2, 23, 0));
    // 1000 starts the day at 0 and 1500 adds 500. 200 is below the last total, so the counter was
    // reset and 200 counts from zero: 700.
    StepSampler.record(c, 200, day(2, 23, 30));
    assertEquals(700, ActivityStore.prefs(c).getLong("daySteps", -1));
    // Past midnight the day key changes, and only 300 - 200 = 100 belongs to the new day.
    StepSampler.record(c, 300, day(3, 0, 30));
    assertEquals(StepSampler.day(day(3, 0, 30)), ActivityStore.prefs(c).getString("dayKey", ""));
    assertEquals(100, ActivityStore.prefs(c).getLong("daySteps", -1));
  }

  @Test
  public void goalNotifiesOnceADayAndHoldsItThroughQuietHours() throws Exception {
    Device d = new Device(launch());
    d.grant(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
    set(2, 10, 0);
    d.call(ACT, "setStepConfig", json("goal", 1000, "stepsOn", false));
    d.steps(5000);
    d.call(ACT, "sampleNow", null);
    // 5000 then 6200 is 1200 steps, over the goal of 1000; stepsOn is off, so only these calls
    // sample.
    d.steps(6200);
    d.call(ACT, "sampleNow", null);
    assertEquals(1, notifications(d).size());
    d.app.getSystemService(NotificationManager.class).cancelAll();
    // Still over the goal, but the day has already been notified.
    d.steps(6500);
    d.call(ACT, "sampleNow", null);
    assertEquals(0, notifications(d).size());

    d.call(ACT, "setInactivity", json("quietStart", "12:00", "quietEnd", "14:00"));
    set(3, 12, 30);
    // Day 3 at 12:30 is inside quiet hours. 8000 - 6500 = 1500 steps pass the goal, but only an
    // alarm is set. 91 minutes on it is 14:01, past the quiet end, and the held notification shows
    // 1,500.
    d.steps(8000);
    d.call(ACT, "sampleNow", null);
    assertEquals(0, notifications(d).size());
    assertNotNull(alarm(d.app, StepSampleReceiver.class));
    d.waitMinutes(91);
    assertEquals(1, notifications(d).size());
    assertTrue(notifications(d).get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("1,500 pasos hoy"));
  }

  @Test
  public void setStringsLocalisesNotificationsAndChannels() throws Exception {
    Device d = new Device(launch());
    d.grant(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
    set(2, 10, 0);
    d.call(ACT, "setStrings", json("strings", json("goal_title", "Goal!", "goal_body", "{n} steps", "ch_goal", "Daily goal")));
    d.call(ACT, "setStepConfig", json("goal", 10, "stepsOn", false));
    // 100 then 200 is 100 steps, past the goal of 10, so {n} becomes 100.
    d.steps(100);
    d.call(ACT, "sampleNow", null);
    d.steps(200);
    d.call(ACT, "sampleNow", null);
    Notification n = notifications(d).get(0);
    assertEquals("Goal!", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("100 steps", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Daily goal", d.app.getSystemService(NotificationManager.class)
        .getNotificationChannel(GoalNotifier.CH_GOAL).getName().toString());
  }

  @Test
  public void sleepSamplingStoresSamplesUntilTurnedOff() throws Exception {
    Device d = new Device(launch());
    d.grant(Manifest.permission.ACTIVITY_RECOGNITION);
    d.steps(3000);
    d.call(ACT, "setSleepEstimate", json("enabled", true));
    // Within 30 minutes the sleep alarm stores the counter's total of 3000.
    d.waitMinutes(30);
    JSONObject sample = data(d.call(ACT, "getSleepSamples", null)).getJSONArray("samples").getJSONObject(0);
    assertEquals(3000, sample.getLong("steps"));
    assertNotNull(alarm(d.app, SleepSampleReceiver.class));
    d.call(ACT, "setSleepEstimate", json("enabled", false));
    // Turning the estimate off deletes the stored samples as well as cancelling the alarm.
    assertEquals(0, data(d.call(ACT, "getSleepSamples", null)).getJSONArray("samples").length());
    assertNull(alarm(d.app, SleepSampleReceiver.class));
  }
}
