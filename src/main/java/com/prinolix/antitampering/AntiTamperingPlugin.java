/*
 * Answers the page's "check" call by passing the app's AssetManager to AssetsIntegrity.check on
 * Cordova's thread pool and sending its result as success, or the exception message as error.
 * execute() only schedules that work and returns at once, so the answer always arrives later from
 * a pool thread.
 */
package com.prinolix.antitampering;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * The Cordova plugin registered as "AntiTampering" in res/xml/config.xml. The page calls
 * cordova.exec(success, error, "AntiTampering", "check", []), and Cordova's plugin manager hands
 * the call to execute() below.
 */
public class AntiTamperingPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Any other action makes Cordova answer "Invalid action"
        if (!"check".equals(action)) {
            return false;
        }
        // The page's exec() waits for this thread, so the assets are read and hashed on Cordova's pool
        cordova.getThreadPool().execute(() -> {
            try {
                callbackContext.success(AssetsIntegrity.check(webView.getContext().getAssets()));
            } catch (Exception e) {
                // A missing asset gives its path, a changed one "Content of ... has been tampered"
                callbackContext.error(e.getMessage());
            }
        });
        // Accepts the action without sending anything here; the single answer comes from the
        // queued task.
        return true;
    }
}
