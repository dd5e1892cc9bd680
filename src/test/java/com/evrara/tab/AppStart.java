package com.evrara.tab;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.evrara.tab.stub.StandInServer;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * "Starts" the app: starts the stand-in server, resolves the launcher activity from
 * AndroidManifest.xml, runs it through create/start/resume, follows each activity it starts (idling
 * the main looper while background tasks run), and prints each one and the text a user would see
 * on the last. Not part of `mvn test` (excluded in the surefire config); run with
 * `mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(AppTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        Activity activity = null;
        // Each pass builds the activity started by the one before it; the loop stops when none is
        // started, leaving the last one in activity.
        for (Intent intent = launch; intent != null; intent = next(activity)) {
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible, as a launch
            // would.
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            System.out.println("-> " + cls.getName());
        }
        StringBuilder out = new StringBuilder();
        out.append("== ").append(activity.getClass().getName()).append(" (").append(activity.getTitle()).append(")\n");
        dump(activity.getWindow().getDecorView(), out);
        // A dialog is not part of the activity's decor view, so its message is added separately.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog: ").append(shadowOf(dialog).getMessage()).append('\n');
        }
        System.out.print(out);
        System.out.flush();
    }

    /** The activity this one starts, once its background tasks are done; null if it starts none. */
    private static Intent next(Activity activity) throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // 2400 rounds of 50 ms waits up to two minutes for the next activity or for the tasks to
        // finish.
        for (int i = 0; i < 2400; i++) {
            // busy is read before idling. Tasks that end during this round then get one more idle
            // to deliver their results before the method gives up.
            boolean busy = tasks.getActiveCount() > 0;
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null || !busy && tasks.getActiveCount() == 0) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void dump(View v, StringBuilder out) {
        // Hidden views and everything under them are left out, since a user would not see them.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.append(v.getClass().getSimpleName()).append(": ").append(t).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), out);
            }
        }
    }
}
