/*
 * Starts the app's launcher activity under Robolectric, answers its storage prompt with a grant,
 * and waits until no ProgressFragment is attached. It then prints the visible view tree as text.
 * start runs the whole flow and uses showsProgress as its wait condition. print walks the decor
 * view, and texts and idName only supply labels for clickable views that are neither buttons nor
 * text views.
 */
package com.privanix.kittygardencamera.en;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.privanix.fragments.ProgressFragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as Android does: the manifest's launcher activity,
 * the storage prompt answered with Allow, then prints what the screen shows once the sticker
 * database is set up. Not part of the test run; start it with {@code mvn -q test -Dtest=AppLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launching " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so any permission request made in those
        // callbacks is already recorded when it is checked below.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

        // Only the first permission of the last request is looked at, so a request for several
        // permissions is answered only when storage comes first.
        String asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(asked)) {
            System.out.println("Permission asked: " + asked + " -> Allow");
            // The permission is granted on the application first so later permission checks see
            // it; the callback then gets the request code the activity itself used.
            shadowOf(app).grantPermissions(asked);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    new String[]{asked}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Each pass sleeps 50 ms so background threads can progress, then runs queued main-thread
        // work. The loop ends when no progress fragment is attached or after 20 seconds. The
        // do-while always runs at least one pass.
        long end = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (showsProgress((FragmentActivity) activity) && System.currentTimeMillis() < end);
        System.out.println("Database version stored: "
                + com.privanix.helper.PreferenceUtils.getVersion(activity));
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * A null fragment list counts as not loading.
     */
    private static boolean showsProgress(FragmentActivity activity) {
        if (activity.getSupportFragmentManager().getFragments() == null) return false;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProgressFragment && f.isAdded()) return true;
        }
        return false;
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Button is a TextView subclass, so it must be tested first or buttons would print as
        // plain text.
        if (v instanceof Button) {
            System.out.println(indent + "[button] " + ((Button) v).getText());
        } else if (v instanceof TextView) {
            if (((TextView) v).getText().length() > 0) System.out.println(indent + ((TextView) v).getText());
        } else if (v.isClickable()) {
            String label = v.getContentDescription() != null ? v.getContentDescription().toString() : texts(v).trim();
            System.out.println(indent + "[button] " + (label.isEmpty() ? idName(v) : label));
            return;
        } else if (v.getContentDescription() != null) {
            System.out.println(indent + "[" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    private static String idName(View v) {
        try {
            // Views with no id, or an id not in the resources, make this throw; the label then
            // falls back to an empty string.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
