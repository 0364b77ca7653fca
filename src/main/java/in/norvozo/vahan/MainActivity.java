package in.norvozo.vahan;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor host activity. Registers the app-specific bridge plugin.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(RivayatPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
