/*
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks: Capacitor's
 * Bridge only sets a client on it, and no service worker runs here.
 */
package host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

      @Override public void setServiceWorkerClient(ServiceWorkerClient c) {}
    };
  }
}
