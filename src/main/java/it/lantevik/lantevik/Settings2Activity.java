/*
 * Shows a settings screen of fourteen switches, each one toggling a Firebase Cloud Messaging topic
 * subscription and saving the switch state in the private preferences file named by
 * NOME_FILE_DATI. onCreate first restores every switch from its saved "var_switchN" boolean and
 * only then attaches the listeners, so restoring the state does not re-send subscribe or
 * unsubscribe requests. Switches 1 to 13 each map to a fixed topic name. Switch 14 uses a per-user
 * topic taken from a site cookie through getCookie, and remembers that topic in preferences so it
 * can still unsubscribe later.
 */
package it.lantevik.lantevik;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.firebase.messaging.FirebaseMessaging;

public class Settings2Activity extends AppCompatActivity {

    /**
     * Floating button whose only job is to close the screen like the system back key.
     */
    FloatingActionButton fab1;
    Boolean mSilentMode;
    /**
     * Preference file name passed to every getSharedPreferences call here; restore and save must
     * use the same name, or switches would reload as false.
     */
    public static final String NOME_FILE_DATI="it.lantevik.lantevik.Preference";

    // Returns the value of the first cookie of the site whose entry contains CookieName, or null
    public String getCookie(String siteName,String CookieName){
        // Stays null when no entry matches, or when the matching entry has no '=' after it.
        String CookieValue = null;

        CookieManager cookieManager = CookieManager.getInstance();
        // CookieManager returns all cookies for the URL as one "name=value; name2=value2" string,
        // or null when the site has none.
        String cookies = cookieManager.getCookie(siteName);
        if (cookies == null) return null;
        // Splitting on ";" alone keeps the leading space of later entries, e.g. " IMMid=42"; the
        // contains test below still matches because it is not anchored to the start.
        String[] entries=cookies.split(";");
        for (String entry : entries ){
            // This is a substring test on the whole entry, value included, so the first entry
            // containing the text anywhere is taken.
            if(entry.contains(CookieName)){
                // Only the piece after the first '=' is returned; for "IMMid=42" the result is
                // "42", and for "IMMid=a=b" it is "a".
                String[] nameAndValue=entry.split("=");
                if (nameAndValue.length>1) CookieValue = nameAndValue[1];
                // The search stops at the first match even if that entry had no value, so later
                // entries are never examined.
                break;
            }
        }
        return  CookieValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings2);

        // Pressing the button runs onBackPressed, which finishes this activity in the usual case.
        fab1 = (FloatingActionButton) findViewById(R.id.fab);
        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Declared final so the anonymous listeners below can capture them; the switch-14 listener
        // needs s14 to reset itself.
        final Switch s1= (Switch) findViewById(R.id.switch1);
        final Switch s2= (Switch) findViewById(R.id.switch2);
        final Switch s3= (Switch) findViewById(R.id.switch3);
        final Switch s4= (Switch) findViewById(R.id.switch4);
        final Switch s5= (Switch) findViewById(R.id.switch5);
        final Switch s6= (Switch) findViewById(R.id.switch6);
        final Switch s7= (Switch) findViewById(R.id.switch7);
        final Switch s8= (Switch) findViewById(R.id.switch8);
        final Switch s9= (Switch) findViewById(R.id.switch9);
        final Switch s10= (Switch) findViewById(R.id.switch10);
        final Switch s11= (Switch) findViewById(R.id.switch11);
        final Switch s12= (Switch) findViewById(R.id.switch12);
        final Switch s13= (Switch) findViewById(R.id.switch13);
        final Switch s14= (Switch) findViewById(R.id.switch14);


        // Mode 0 is MODE_PRIVATE. Missing keys default to false, so on a fresh install every
        // switch starts off and no topic is assumed subscribed.
        SharedPreferences settings = getSharedPreferences(NOME_FILE_DATI, 0);
        // Checked state is set while no listener is attached yet, so none of these calls reaches
        // Firebase.
        s1.setChecked(settings.getBoolean("var_switch1",false));
        s2.setChecked(settings.getBoolean("var_switch2",false));
        s3.setChecked(settings.getBoolean("var_switch3",false));
        s4.setChecked(settings.getBoolean("var_switch4",false));
        s5.setChecked(settings.getBoolean("var_switch5",false));
        s6.setChecked(settings.getBoolean("var_switch6",false));
        s7.setChecked(settings.getBoolean("var_switch7",false));
        s8.setChecked(settings.getBoolean("var_switch8",false));
        s9.setChecked(settings.getBoolean("var_switch9",false));
        s10.setChecked(settings.getBoolean("var_switch10",false));
        s11.setChecked(settings.getBoolean("var_switch11",false));
        s12.setChecked(settings.getBoolean("var_switch12",false));
        s13.setChecked(settings.getBoolean("var_switch13",false));
        s14.setChecked(settings.getBoolean("var_switch14",false));

        // Every fixed-topic listener follows the same order: send the subscribe or unsubscribe
        // request for its topic, then record the new state under the key with the same switch
        // number read in the restore block.
        s1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    FirebaseMessaging.getInstance().subscribeToTopic("nuova_stagione");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("nuova_stagione");
                }
                // The file is fetched again inside the listener because the outer settings
                // variable is not captured here.
                SharedPreferences settings = getSharedPreferences(NOME_FILE_DATI, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("var_switch1", isChecked);
                // apply updates the in-memory values at once and writes to disk in the background,
                // so a quick reopen of the screen already sees the new state.
                editor.apply();
            }
        });

        // Same pattern as switch 1; the saved key var_switch2 must keep matching the key read for
        // s2 above.
        s2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                   FirebaseMessaging.getInstance().subscribeToTopic("qualifiche_campionato");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("qualifiche_campionato");
                }
                SharedPreferences settings = getSharedPreferences(NOME_FILE_DATI, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("var_switch2", isChecked);
                editor.apply();
            }
        });

        // Topic and key pairs for switches 3 and 4 differ only in their strings; renaming a topic
        // here does not unsubscribe devices from the old name.
        s3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    FirebaseMessaging.getInstance().subscribeToTopic("inizio_gara_campionato");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("inizio_gara_campionato");
                }
                SharedPreferences settings = getSharedPreferences(NOME_FILE_DATI, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("var_switch3", isChecked);
                editor.apply();
            }
        });

        s4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    FirebaseMessaging.getInstance().subscribeToTopic("fine_gara_campionato");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("fine_gara_campionato");
                }
                SharedPreferences settings = getSharedPreferences(NOME_FILE_DATI, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("var_switch4", isChecked);
                editor.apply();
            }
        });

        // Switches 5 and 6 cover their own pair of topics; each listener touches only its own
        // topic and key.
        s5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    FirebaseMessaging.getInstance().subscribeToTopic("qualifiche_promozionali");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("qualifiche_promozionali");
                }
                SharedPreferences settings = getSharedPreferences(NOME_FILE_DATI, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("var_switch5", isChecked);
                editor.apply();
            }
        });

        // Switch 6 writes key var_switch6, which the restore block reads for s6.
        s6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    FirebaseMessaging.getInstance().subscribeToTopic("gara_promozionale");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("gara_promozionale");
                }
                SharedPreferences settings = getSharedPreferences(NOME_FILE_DATI, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("var_switch6", isChecked);
                editor.apply();

            }
        });

        // Switches 7 and 8 repeat the fixed-topic pattern, each with its own topic and key.
        s7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    FirebaseMessaging.getInstance().subscribeToTopic("qualifiche_giovanili");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("qualifiche_giovanili");
                }
                SharedPreferences settings = getSharedPreferences(NOME_FILE_DATI, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("var_switch7", isChecked);
                editor.apply();
            }
        });

        s8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    FirebaseMessaging.getInstance().subscribeToTopic("gara_giovanili");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("gara_giovanili");
                }
                SharedPreferences settings = getSharedPreferences(NOME_FILE_DATI, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("var_switch8", isChecked);
                editor.apply();
            }
        });

        // Switches 9 to 12 handle four separate topics; the preference is saved whatever the
        // outcome of the Firebase request, so the stored flag records the user's choice, not a
        // confirmed subscription.
        s9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    FirebaseMessaging.getInstance().subscribeToTopic("apertura_endurance");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("apertura_endurance");
                }
                SharedPreferences settings = getSharedPreferences(NOME_FILE_DATI, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("var_switch9", isChecked);
                editor.apply();
            }
        });

        s10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    FirebaseMessaging.getInstance().subscribeToTopic("setup_endurance");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("setup_endurance");
                }
                SharedPreferences settings = getSharedPreferences(NOME_FILE_DATI, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("var_switch10", isChecked);
                editor.apply();
            }
        });

        s11.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    FirebaseMessaging.getInstance().subscribeToTopic("inizio_gara_endurance");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("inizio_gara_endurance");
                }
                SharedPreferences settings = getSharedPreferences(NOME_FILE_DATI, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("var_switch11", isChecked);
                editor.apply();
            }
        });

        s12.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    FirebaseMessaging.getInstance().subscribeToTopic("fine_gara_endurance");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("fine_gara_endurance");
                }
                SharedPreferences settings = getSharedPreferences(NOME_FILE_DATI, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("var_switch12", isChecked);
                editor.apply();
            }
        });

        // Last of the fixed-topic switches; its state lives under var_switch13.
        s13.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    FirebaseMessaging.getInstance().subscribeToTopic("apertura_mercato_piloti");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("apertura_mercato_piloti");
                }
                SharedPreferences settings = getSharedPreferences(NOME_FILE_DATI, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("var_switch13", isChecked);
                editor.apply();
            }
        });

        // Personal notifications: the topic is the user id read from the site's login cookie,
        // kept so that the switch can still unsubscribe from it after the user logs out
        s14.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Read again on every toggle, so the topic follows whoever is logged in at that
                // moment; null when there is no session cookie.
                String cookievalue = getCookie("https://www.racing-portal.example", "IMMid");
                // The fallback applies only when switching off. Example: user id "42" was
                // subscribed, the user logged out, the cookie is now null, so "42" is read from
                // var_topic14 and still unsubscribed.
                if (cookievalue == null && !isChecked) cookievalue = getSharedPreferences(NOME_FILE_DATI, 0).getString("var_topic14", null);
                // With no topic from either source nothing is sent or saved, and the switch is
                // forced back off below.
                if(cookievalue != null) {
                    if (isChecked) {
                        FirebaseMessaging.getInstance().subscribeToTopic(cookievalue);
                    } else {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(cookievalue);
                    }
                    SharedPreferences settings = getSharedPreferences(NOME_FILE_DATI, 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("var_switch14", isChecked);
                    // The topic is kept only while the switch is on; writing null when it is
                    // turned off removes the stored entry, so the fallback above finds nothing
                    // afterwards.
                    editor.putString("var_topic14", isChecked ? cookievalue : null);
                    editor.apply();
                } else {
                    // Calling setChecked from inside the listener fires it again with isChecked
                    // false when the switch was on; that second pass finds no topic and lands here
                    // again, where setChecked(false) changes nothing, so there is no further
                    // callback. var_switch14 is not written on this path.
                    s14.setChecked(false);
                }
            }
        });
    }


}
