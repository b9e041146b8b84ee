package com.dordafen.metro;

import android.app.Activity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Remembers in the app's preferences when the intro (or another timed screen) was last seen.
public class IntroTimer {
    private static final Set<String> dueKeys = new HashSet<>();

    // True when key was never seen or last seen more than ms ago.
    public static boolean isDue(String key, long ms) {
        // A key never stored reads as 0, so it counts as due.
        boolean due = System.currentTimeMillis() - MyApplication.prefs.getLong("seen." + key, 0) >= ms;
        // Due keys are kept so that init with a null key can mark all of them at once.
        if (due) dueKeys.add(key);
        return due;
    }

    // Stores "seen now" for key, or for every key found due since start when key is null; reset forgets them instead.
    public static void init(Activity activity, boolean reset, String key) {
        Set<String> keys = key != null ? Collections.singleton(key) : new HashSet<>(dueKeys);
        for (String k : keys) {
            if (reset) MyApplication.prefsEditor.remove("seen." + k);
            else MyApplication.prefsEditor.putLong("seen." + k, System.currentTimeMillis());
        }
        // commit writes synchronously, so the times are stored before returning.
        MyApplication.prefsEditor.commit();
        // Handled keys leave the due set, whether they were stored or removed.
        dueKeys.removeAll(keys);
    }
}
