/*
 * Robolectric tests that boot the activity through host.Device and check app start, the
 * file-chooser routing, the open-target handoff and the billing replies. Each test builds a fresh
 * Device from a launch intent and talks to plugins with d.call, which returns a JSON reply holding
 * either data or error. The file-chooser test drives the WebView's chrome client directly and
 * answers the started activity through the activity shadow.
 */
package ai.fendalor.health;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.appcompat.app.AppCompatDelegate;

import host.Device;
import host.RecordingShadowWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start, photo picker, open target and billing. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void startRegistersEveryPluginAndAppliesTheSavedTheme() throws Exception {
    // Stored with commit, before the Device exists, so the write is finished when the activity
    // starts and reads the theme.
    ActivityStore.prefs(RuntimeEnvironment.getApplication()).edit().putString("theme", "dark").commit();
    Device d = new Device(new Intent(Intent.ACTION_MAIN));
    // All nine plugin names must resolve on the bridge.
    for (String p : new String[] { "FendalorActivity", "FendalorCalendar", "FendalorBilling", "FendalorAuth",
        "FendalorModes", "FendalorUpdater", "FendalorSecure", "FendalorShare", "FendalorTheme" }) {
      assertNotNull(p, d.bridge.getPlugin(p));
    }
    // "dark" maps to MODE_NIGHT_YES in ThemePlugin.applyNight.
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    // The bridge's WebView must be the view in the layout under Capacitor's webview id.
    assertSame(d.bridge.getWebView(), d.activity.findViewById(com.getcapacitor.android.R.id.webview));
  }

  /**
   * Fixed FileChooserParams so each case picks its accept type, mode and capture; createIntent
   * gives the plain GET_CONTENT intent of the WebView flow.
   */
  private static class Params extends WebChromeClient.FileChooserParams {
    final String accept; final int mode; final boolean capture;
    Params(String accept, int mode, boolean capture) { this.accept = accept; this.mode = mode; this.capture = capture; }
    @Override public int getMode() { return mode; }
    @Override public String[] getAcceptTypes() { return new String[] { accept }; }
    @Override public boolean isCaptureEnabled() { return capture; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
  }

  @Test
  public void fileInputsOpenThePhotoPickerOrKeepTheWebViewFlow() {
    Device d = new Device(new Intent(Intent.ACTION_MAIN));
    WebChromeClient chrome = shadowOf(d.bridge.getWebView()).getWebChromeClient();
    Uri[][] got = new Uri[1][];
    ValueCallback<Uri[]> cb = uris -> got[0] = uris;

    // An image-only, single-file input opens the system photo picker, and returning true means the
    // app now owns the callback.
    assertTrue(chrome.onShowFileChooser(d.bridge.getWebView(), cb, new Params("image/*", 0, false)));
    Intent pick = shadowOf(d.activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
    Uri photo = Uri.parse("content://media/picker/1");
    // The picked URI reaches the callback as a one-element array.
    shadowOf(d.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
    assertArrayEquals(new Uri[] { photo }, got[0]);

    // Images mixed with videos in multiple mode still use the picker, capped at 4 items.
    chrome.onShowFileChooser(d.bridge.getWebView(), cb, new Params("image/*,video/*", WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false));
    pick = shadowOf(d.activity).getNextStartedActivityForResult().intent;
    assertEquals(4, pick.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
    // A cancelled pick hands null to the callback, which the WebView reads as no file chosen.
    shadowOf(d.activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
    assertNull(got[0]);

    // A non-media type skips the picker and starts the intent from createIntent.
    chrome.onShowFileChooser(d.bridge.getWebView(), cb, new Params("application/pdf", 0, false));
    assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(d.activity).getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void openTargetIsStoredAnnouncedAndConsumedOnce() throws Exception {
    // The zh_open extra on the launch intent becomes the open target.
    Device d = new Device(new Intent(Intent.ACTION_MAIN).putExtra("zh_open", "activity"));
    assertEquals("activity", d.call("FendalorActivity", "consumeOpenTarget", null).getJSONObject("data").getString("target"));
    // The target is cleared once it is read, so a second call returns null.
    assertTrue(d.call("FendalorActivity", "consumeOpenTarget", null).getJSONObject("data").isNull("target"));

    // A new intent reaching the running activity both notifies the page with a script containing
    // "zhopen" and stores the new target.
    d.controller.newIntent(new Intent().putExtra("zh_open", "goal"));
    d.sync();
    assertTrue(RecordingShadowWebView.SCRIPTS.stream().anyMatch(s -> s.contains("zhopen")));
    assertEquals("goal", d.call("FendalorActivity", "consumeOpenTarget", null).getJSONObject("data").getString("target"));
  }

  @Test
  public void billingIsOffInTheBeta() throws Exception {
    Device d = new Device(new Intent(Intent.ACTION_MAIN));
    JSONObject products = d.call("FendalorBilling", "getProducts", null).getJSONObject("data");
    assertFalse(products.getBoolean("available"));
    assertEquals(0, products.getJSONArray("offers").length());
    // purchase and openManage reject with the same message, while restore resolves with an empty
    // list.
    assertEquals("billing_not_available_in_beta", d.call("FendalorBilling", "purchase", null).getJSONObject("error").getString("message"));
    assertEquals("billing_not_available_in_beta", d.call("FendalorBilling", "openManage", null).getJSONObject("error").getString("message"));
    assertEquals(0, d.call("FendalorBilling", "restore", null).getJSONObject("data").getJSONArray("purchases").length());
  }
}
