/*
 * Resolves the launcher activity from the manifest, builds it by reflection and prints its view
 * tree depth-first, so no activity class is named here. The -Dtap ids are clicked on that same
 * screen, and the second open shows the state that survived, such as saved switches.
 */
package it.lantevik.lantevik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric as Android does, from the manifest's launcher activity, and prints
 * what the screen shows. -Dcookie first sets a cookie of the site, as a login there leaves it
 * (IMMid=...); -Dtap taps the views with these ids in turn (switch1,fab); then the screen opens again.
 * Not a test: the README's start command runs it, mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output, including the FirebaseMessaging lines, to stdout between
        // the printed screens.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        String cookie = System.getProperty("cookie");
        if (cookie != null) {
            CookieManager.getInstance().setCookie("https://www.racing-portal.example", cookie);
        }
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = open(launcher);
        // With no -Dtap, "".split(",") yields one empty string, which the isEmpty check skips.
        for (String id : System.getProperty("tap", "").split(",")) {
            // Once a tap such as fab finishes the screen, the remaining ids are skipped.
            if (id.isEmpty() || screen.isFinishing()) continue;
            System.out.println("> tap " + id);
            // An unknown id resolves to 0, so findViewById gives null and performClick throws.
            screen.findViewById(context.getResources().getIdentifier(id, "id", context.getPackageName())).performClick();
        }
        System.out.println(screen.isFinishing() ? "> screen closed; opened again:" : "> opened again:");
        open(launcher);
    }

    private static Activity open(Intent launcher) throws Exception {
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("== " + screen.getTitle());
        print(screen.findViewById(android.R.id.content));
        return screen;
    }

    /**
     * Groups print only their children, buttons print name, on/off and label (for example "switch1
     * on   ..."), and other views print only if they have an id.
     */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            System.out.printf("%-9s %-4s %s%n", name(view), button.isChecked() ? "on" : "off", button.getText());
        } else if (view.getId() != View.NO_ID) {
            System.out.printf("%-9s      %s%n", name(view), view.getContentDescription());
        }
    }

    /**
     * Gives the bare entry name, such as "switch1", without the package or type.
     */
    private static String name(View view) {
        return view.getResources().getResourceEntryName(view.getId());
    }
}
