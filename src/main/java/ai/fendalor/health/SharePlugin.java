package ai.fendalor.health;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered by MainActivity; its methods live in the web page's part of the app. */
@CapacitorPlugin(name = "FendalorShare")
public class SharePlugin extends Plugin {
}
