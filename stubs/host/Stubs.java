/*
 * Stand-ins for what Robolectric, the host here, does not hold; installed by the start (Host) and
 * by the tests before MainActivity launches. The shadows (ServiceWorkerController, the WebView
 * recorder, Play services) are named in src/test/resources/robolectric.properties.
 */
package host;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.credentials.ICredentialManager;
import android.os.SystemClock;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

public final class Stubs {

  /** The WebView package Capacitor's Bridge checks, the calendar provider and the credential
   *  service; the clock starts at the machine's time. */
  public static void install() {
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    PlayServicesStub.transitions = null;
    CredentialServiceStub.cancel = false;
    ShadowStepCounter.total = null;
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
    ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager.class,
        CredentialServiceStub.create());
  }

  private Stubs() {}
}
