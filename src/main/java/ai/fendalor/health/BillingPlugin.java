package ai.fendalor.health;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Compras nativas desactivadas en la beta: getProducts responde available:false,
 * restore devuelve una lista vacía y purchase/openManage rechazan con
 * "billing_not_available_in_beta".
 */
@CapacitorPlugin(name = "FendalorBilling")
public class BillingPlugin extends Plugin {

  @PluginMethod
  public void getProducts(final PluginCall call) {
    // BETA: billing no disponible — responde sin ofertas.
    JSObject r = new JSObject();
    // This is the only response: nothing queries a store.
    r.put("available", false);
    r.put("offers", new JSArray());
    call.resolve(r);
  }

  @PluginMethod
  public void purchase(final PluginCall call) {
    // purchase and openManage share one error code, so callers can test for a single value.
    call.reject("billing_not_available_in_beta");
  }

  @PluginMethod
  public void restore(final PluginCall call) {
    // restore resolves with zero purchases instead of rejecting, so it is not reported as an
    // error.
    JSObject r = new JSObject();
    r.put("purchases", new JSArray());
    call.resolve(r);
  }

  @PluginMethod
  public void openManage(PluginCall call) {
    call.reject("billing_not_available_in_beta");
  }
}
