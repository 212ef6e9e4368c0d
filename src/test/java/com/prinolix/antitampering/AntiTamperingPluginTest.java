package com.prinolix.antitampering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AntiTamperingPluginTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** How many results the page had when PluginManager.exec returned to the bridge thread. */
    private int answeredDuringExec;

    /**
     * Makes the call that the page's cordova.exec(success, error, "AntiTampering", action, [])
     * makes, through Cordova's own ConfigXmlParser and PluginManager, and returns what the web
     * view receives.
     */
    private PluginResult exec(Context context, String action) {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(app);
        List<PluginResult> results = new ArrayList<>();
        // Test-only stand-in for Cordova's web view: it answers getContext() and getPreferences(),
        // and keeps what sendPluginResult() receives.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(
                CordovaWebView.class.getClassLoader(), new Class<?>[] {CordovaWebView.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContext":
                            return context;
                        case "getPreferences":
                            return parser.getPreferences();
                        case "sendPluginResult":
                            results.add((PluginResult) args[0]);
                            return null;
                        default:
                            return null;
                    }
                });
        // Test-only stand-in for the activity that hosts Cordova: its thread pool keeps the tasks
        // it is given, and they run after exec() has returned
        List<Runnable> tasks = new ArrayList<>();
        ExecutorService pool = (ExecutorService) Proxy.newProxyInstance(
                ExecutorService.class.getClassLoader(), new Class<?>[] {ExecutorService.class},
                (proxy, method, args) -> {
                    // Every ExecutorService method lands here and is taken as a submission; the
                    // Runnable cast holds for execute(Runnable), which the plugin calls.
                    tasks.add((Runnable) args[0]);
                    return null;
                });
        CordovaInterface cordova = (CordovaInterface) Proxy.newProxyInstance(
                CordovaInterface.class.getClassLoader(), new Class<?>[] {CordovaInterface.class},
                (proxy, method, args) -> "getThreadPool".equals(method.getName()) ? pool : null);
        new PluginManager(webView, cordova, parser.getPluginEntries())
                .exec("AntiTampering", action, "AntiTampering1", "[]");
        // Counted before any task runs, so a nonzero count means the plugin answered on the
        // calling thread.
        answeredDuringExec = results.size();
        tasks.forEach(Runnable::run);
        // An answer during exec plus one from a task would make two, so this also rejects a
        // doubled reply.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void checkNamesTheMissingAsset() {
        // The app here bundles no www/ folder, so the check ends on the first asset it reaches
        PluginResult result = exec(app, "check");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getStrMessage(), result.getStrMessage().startsWith("www/"));
        // The page's exec() call waits for the bridge thread, so the check must not run on it
        assertEquals(0, answeredDuringExec);
    }

    @Test
    public void checkNamesTheTamperedAsset() throws Exception {
        // With no www/ bundled, the first failure's message is the www/ path of the first asset
        // the check reaches, which this test then fakes.
        String path = exec(app, "check").getStrMessage();
        File zip = folder.newFile("tampered.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Asset files sit under assets/ in the package, so the check opens this entry at the
            // path it expects and finds bytes that do not match.
            out.putNextEntry(new ZipEntry("assets/" + path));
            out.write("changed".getBytes(StandardCharsets.UTF_8));
        }
        // Holds only the zip, so for this call it replaces the app's assets entirely.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(zip.getPath());
        Context tampered = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        PluginResult result = exec(tampered, "check");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // The tampered message drops the www/ prefix that the missing-asset message keeps.
        assertEquals("Content of " + path.substring("www/".length()) + " has been tampered",
                result.getStrMessage());
    }

    @Test
    public void otherActionIsInvalid() {
        // execute() returns false for any action but "check", and PluginManager sends
        // INVALID_ACTION during exec with no task queued.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec(app, "verify").getStatus());
    }
}
