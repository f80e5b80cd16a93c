/*
 * Drives PGPlugintest through Host.exec the way a page's bridge call would, with 'cb' as the
 * callback id in every call. The assertions read the plugin's effects from Robolectric's shadow
 * activity: permission requests, activities started for result and started services. JS callbacks
 * are checked through host.js. Results are fed back with receiveResult, which reaches
 * Host.onActivityResult and the listeners the plugin registered there.
 */
package com.example.H5PlusPlugin;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.ImageView;

import example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PGPlugintestTest {
    /**
     * Callback id, then options holding downloadUrl. org.json accepts the single quotes and the
     * unquoted key.
     */
    private static final String UPDATE = "['cb',{downloadUrl:'http://127.0.0.1/app.apk'}]";
    /**
     * JUnit builds a new instance for each test, so each test gets its own host and recorded js.
     */
    private final Host host = Robolectric.buildActivity(Host.class).setup().get();
    private final ShadowActivity activity = shadowOf(host);

    private void exec(String action, String args) throws Exception {
        host.exec("PGPlugintest", action, args);
    }

    @Test
    public void checkPermissionAsksForWhatIsNotGranted() throws Exception {
        // With nothing granted, the test expects request code 99 asking for CAMERA and
        // WRITE_EXTERNAL_STORAGE.
        exec("checkPermission", "['cb']");
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        assertEquals(99, asked.requestCode);
        assertArrayEquals(new String[]{CAMERA, WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

        shadowOf(host.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        exec("checkPermission", "['cb']");
        // Once both are granted, a second call must request nothing, so the last request is still
        // the same object.
        assertSame(asked, activity.getLastRequestedPermission());
    }

    @Test
    public void pickFileLogsThePickedUriOnce() throws Exception {
        exec("pickFile", "['cb']");
        IntentForResult picker = activity.getNextStartedActivityForResult();
        assertEquals(10000, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.intent.getType());
        activity.receiveResult(picker.intent, RESULT_OK, new Intent().setData(Uri.parse("content://a")));
        activity.receiveResult(picker.intent, RESULT_OK, new Intent().setData(Uri.parse("content://b")));
        exec("pickFile", "['cb']");
        activity.receiveResult(picker.intent, RESULT_OK, new Intent());

        assertEquals(1, ShadowLog.getLogsForTag("data").size());
        assertEquals("content://a", ShadowLog.getLogsForTag("data").get(0).msg);
    }

    @Test
    public void updateAppAsksForUnknownSourcesWhenItMayNotInstall() throws Exception {
        // When installs are allowed, updateApp must start the download service at once with the
        // given URL.
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        exec("updateApp", UPDATE);
        assertEquals("http://127.0.0.1/app.apk", activity.getNextStartedService().getStringExtra("downloadUrl"));

        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(false);
        // When installs are not allowed, the test expects a dialog whose positive button opens
        // this package's unknown-sources settings with request code 111.
        IntentForResult settings = pressDialogButton();
        assertEquals(111, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:cn.aiqy.nmsafety", settings.intent.getDataString());
        // The permission is allowed before the result comes back, so an OK result must then start
        // the service.
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.receiveResult(settings.intent, RESULT_OK, null);
        assertNotNull(activity.getNextStartedService());

        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(false);
        // Returning cancelled from settings must call back with status 1, errMsg 用户取消 and
        // keepCallback false.
        activity.receiveResult(pressDialogButton().intent, RESULT_CANCELED, null);
        assertEquals("plus.bridge.callback(\"cb\", 1, {\"errMsg\":\"用户取消\"}, false);", host.js.get(0));
    }

    /**
     * Opens the updateApp dialog, checks its title and icon, presses the positive button and
     * returns what was started for result. The looper is idled because the dialog posts the click
     * handler to the main thread.
     */
    private IntentForResult pressDialogButton() throws Exception {
        exec("updateApp", UPDATE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提醒", shadowOf(dialog).getTitle());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return activity.getNextStartedActivityForResult();
    }

    @Test
    public void updateAppBeforeAndroid8() throws Exception {
        // SDK 25 is below Android 8, where the test expects updateApp to request storage
        // permissions instead of opening the settings screen.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        exec("updateApp", UPDATE);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, activity.getLastRequestedPermission().requestedPermissions);
        assertNull(activity.getNextStartedService());
        // Only the write permission is granted, yet the second call must still start the service.
        shadowOf(host.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        exec("updateApp", UPDATE);
        assertNotNull(activity.getNextStartedService());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void startUpdateServiceWithoutDownloadUrlCallsBackWithErrMsg() throws Exception {
        // The options lack downloadUrl, so the test expects no service and org.json's "No value
        // for downloadUrl" message as errMsg.
        exec("startUpdateService", "['cb',{}]");
        assertNull(activity.getNextStartedService());
        assertTrue(host.js.get(0).contains("{\"errMsg\":\"No value for downloadUrl\"}"));
    }

    @Test
    public void activityCallBackHandsTheResultToTheCallback() throws Exception {
        // feature creates a new instance on each call, so this single plugin handles all three
        // results.
        PGPlugintest plugin = (PGPlugintest) host.feature("PGPlugintest");
        Intent scan = new Intent("scan");
        // Cases in order: a valid JSON object, a string that is not JSON, and a cancel with no
        // data. These map to js entries 0, 1 and 2.
        for (String result : new String[]{"{\"code\":42}", "not json", null}) {
            plugin.activityCallBack(host, "cb", "result", scan);
            activity.receiveResult(scan, result == null ? RESULT_CANCELED : RESULT_OK, result == null ? null : new Intent().putExtra("result", result));
        }

        assertTrue(host.js.get(0).contains("{\"code\":42}"));
        assertTrue(host.js.get(1).contains("{\"errMsg\":"));
        assertTrue(host.js.get(2).contains("{\"errMsg\":\"用户取消\"}"));
    }
}
