/*
 * Runs one PGPlugintest action named by the system properties action and args (args defaults to
 * "[]"). It then prints what the action did: a dialog's title and message, requested permissions,
 * an activity started for result, and a started service along with the installer it opened. When
 * the result property is set, it also presses the dialog's positive button and answers the started
 * activity.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

// Calls PGPlugintest as a page would and prints what the call did (see README).
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void run() throws Exception {
        String result = System.getProperty("result");
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Sends Robolectric's log output to stdout, so the plugin's Log calls appear among the
        // printed lines.
        ShadowLog.stream = System.out;
        host.exec("PGPlugintest", System.getProperty("action"), System.getProperty("args", "[]"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            if (result != null) {
                // Without a result property, the run stops at the dialog.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
            }
        }
        ShadowActivity activity = shadowOf(host);
        if (activity.getLastRequestedPermission() != null) {
            System.out.println("permissions asked for: " + String.join(", ", activity.getLastRequestedPermission().requestedPermissions));
        }
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        if (started != null) {
            System.out.println("started for result " + started.requestCode + ": " + started.intent);
            if (result != null) {
                boolean cancel = "cancel".equals(result);
                // Installs are allowed unless cancelling, so an updateApp returning from settings
                // with OK can go on to start the service.
                shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(!cancel);
                activity.receiveResult(started.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        cancel ? null : new Intent().setData(Uri.parse(result)));
            }
        }
        Intent start = activity.getNextStartedService();
        if (start != null) {
            System.out.println("service started: " + start + " " + start.getExtras());
            // Really runs the service, so this downloads from downloadUrl. It prints null when the
            // download failed or did not finish within Host.run's wait.
            System.out.println("installer: " + Host.run(start).getNextStartedActivity());
        }
    }
}
