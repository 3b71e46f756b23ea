/*
 * Host activity that applies the SDK chat theme, registers a start callback, starts the SDK with
 * account, service and server taken from system properties (with demo defaults), and then installs
 * manager callbacks; every report the SDK sends back is only written to the log under TAG.
 */
package com.jalverex.example;

import android.os.Bundle;
import android.util.Log;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexActivity;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.R;
import com.jalverex.sdk.model.JalverexConversation;

import org.json.JSONObject;

/**
 * A host app's activity: it starts the chat SDK against the server named by the "jalverex.server"
 * system property (host:port) and logs what the SDK reports back.
 */
public class ExampleHostActivity extends JalverexActivity {
    static final String TAG = "ExampleHost";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, so it is in place before the activity creates
        // its views.
        setTheme(R.style.JalverexChatTheme);
        super.onCreate(savedInstanceState);
        // The callback is registered before start is called, so it is already in place for
        // whatever that start reports.
        Jalverex.setStartCallback(new Jalverex.JalverexStartCallback() {
            @Override
            public void onStartSuccess(JSONObject response) {
                Log.i(TAG, "start succeeded: " + response);
            }

            @Override
            public void onStartError(Jalverex.JalverexStartCallback.JalverexStartErrorReason errorReason, int errorCode, JSONObject parameters) {
                Log.i(TAG, "start failed: " + errorReason + " (" + errorCode + ") " + parameters);
            }
        });
        Jalverex.start(this, System.getProperty("jalverex.account", "demo"), System.getProperty("jalverex.service", "1"),
                System.getProperty("jalverex.server", "localhost:8443"));
        // Agent availability and persistence results arrive here, and both are only logged.
        Jalverex.manager().setCallbacks(new Jalverex.JalverexCallbacks() {
            @Override
            public void onNewAgentData(boolean hasAgent, int queue, JSONObject agent) {
                Log.i(TAG, "agents available: " + hasAgent + ", " + queue + " " + agent);
            }

            @Override
            public void onPersistence(JalverexConversation conversation, JalverexContact contact, boolean success) {
                Log.i(TAG, "persistence: " + conversation + " " + contact + " " + success);
            }
        });
    }
}
