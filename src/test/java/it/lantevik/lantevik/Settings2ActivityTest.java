/*
 * Drives Settings2Activity under Robolectric and checks each switch three ways: its checked state
 * on opening, the FirebaseMessaging log line for its tag, and the boolean the activity saves under
 * "var_switch"+n. Switches 1 to 13 map in order to the fixed topic names, while switch 14
 * subscribes to the number taken from the IMMid login cookie. The preferences live in the
 * application, so calling open() again within a test shows what the earlier screen saved.
 */
package it.lantevik.lantevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Settings2ActivityTest {

    /**
     * Switch n uses TOPICS[n - 1], so the order matters; for example, switch 7 is
     * "qualifiche_giovanili".
     */
    private static final String[] TOPICS = {"nuova_stagione", "qualifiche_campionato",
            "inizio_gara_campionato", "fine_gara_campionato", "qualifiche_promozionali",
            "gara_promozionale", "qualifiche_giovanili", "gara_giovanili", "apertura_endurance",
            "setup_endurance", "inizio_gara_endurance", "fine_gara_endurance",
            "apertura_mercato_piloti"};

    /**
     * This is the same file the activity reads and commits to, so the asserts see its writes
     * directly; mode 0 is MODE_PRIVATE.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences(Settings2Activity.NOME_FILE_DATI, 0);

    private static Settings2Activity open() {
        return Robolectric.buildActivity(Settings2Activity.class).setup().get();
    }

    /**
     * Looks up "switch"+n by resource name so the loops can walk switch1 to switch14 without
     * listing R.id fields; an unknown name resolves to id 0.
     */
    private static Switch switchN(Settings2Activity activity, int n) {
        return activity.findViewById(activity.getResources()
                .getIdentifier("switch" + n, "id", activity.getPackageName()));
    }

    private static List<ShadowLog.LogItem> fcmLog() {
        return ShadowLog.getLogsForTag("FirebaseMessaging");
    }

    /**
     * Only the newest line counts, and the trailing ";" stops "subscribed to 4242" from matching a
     * longer topic such as "42421". With no log line at all, get() throws instead of failing the
     * assert.
     */
    private static void assertLastFcmChange(String change) {
        List<ShadowLog.LogItem> log = fcmLog();
        String msg = log.get(log.size() - 1).msg;
        assertTrue(msg, msg.startsWith(change + ";"));
    }

    @Test
    public void opensWithLabelledSwitchesInTheirSavedStates() {
        preferences.edit().putBoolean("var_switch5", true).commit();
        Settings2Activity activity = open();
        for (int n = 1; n <= 14; n++) {
            // Only switch5 was saved on, so it alone must open checked and the rest default to
            // off.
            assertEquals("switch" + n, n == 5, switchN(activity, n).isChecked());
            assertFalse(switchN(activity, n).getText().toString().isEmpty());
        }
        // Restoring saved states while opening must not subscribe or unsubscribe anything.
        assertTrue(fcmLog().isEmpty());
    }

    @Test
    public void fabClosesTheScreen() {
        Settings2Activity activity = open();
        activity.findViewById(R.id.fab).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void topicSwitchesSubscribeUnsubscribeAndSave() {
        Settings2Activity activity = open();
        for (int n = 1; n <= 13; n++) {
            switchN(activity, n).performClick();
            assertLastFcmChange("subscribed to " + TOPICS[n - 1]);
            assertTrue(preferences.getBoolean("var_switch" + n, false));
            switchN(activity, n).performClick();
            assertLastFcmChange("unsubscribed from " + TOPICS[n - 1]);
            assertFalse(preferences.getBoolean("var_switch" + n, true));
        }
        // Leaves switch 7 on and opens a fresh screen to show that the saved state is read back on
        // start.
        switchN(activity, 7).performClick();
        assertTrue(switchN(open(), 7).isChecked());
    }

    @Test
    public void personalSwitchUsesTheLoginCookieAmongOthers() {
        // Two cookies for the same site make the activity pick IMMid out among others, giving the
        // topic "4242".
        CookieManager.getInstance().setCookie("https://www.racing-portal.example", "lang=it");
        CookieManager.getInstance().setCookie("https://www.racing-portal.example", "IMMid=4242");
        Settings2Activity activity = open();
        switchN(activity, 14).performClick();
        assertLastFcmChange("subscribed to 4242");
        assertTrue(preferences.getBoolean("var_switch14", false));
        switchN(activity, 14).performClick();
        assertLastFcmChange("unsubscribed from 4242");
        assertFalse(preferences.getBoolean("var_switch14", true));
        // The switch is turned on again and then every cookie is cleared, yet turning it off must
        // still unsubscribe from 4242 and leave it off on reopening.
        switchN(activity, 14).performClick();
        CookieManager.getInstance().removeAllCookies(null);
        switchN(activity, 14).performClick();
        assertLastFcmChange("unsubscribed from 4242");
        assertFalse(switchN(open(), 14).isChecked());
    }

    @Test
    public void personalSwitchWithoutLoginFlipsBackOff() {
        // With no IMMid cookie the tap is undone: the switch goes back off, FCM is never called,
        // and not even false is stored.
        Settings2Activity activity = open();
        switchN(activity, 14).performClick();
        assertFalse(switchN(activity, 14).isChecked());
        assertTrue(fcmLog().isEmpty());
        assertFalse(preferences.contains("var_switch14"));
    }
}
