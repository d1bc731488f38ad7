/*
 * Reads the signed-in user's fields and free-form String settings from one private preferences
 * file, and writes only those settings. Each getInstance call builds a new manager over the
 * application context. As a side effect it copies the user's school id into the static
 * SMSUtils.school_Id, so any call refreshes that shared value. getUser builds a new immutable User
 * on every call, so a User already returned does not see later writes.
 */
package com.valvirix.sactin.Common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user and small saved settings, kept in the "sactin_user" preferences. The login
 * writes the user keys; this class only reads them.
 */
public class SharedPrefManager {

    private static final String SHARED_PREF_NAME = "sactin_user";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_ROLE = "role";
    private static final String KEY_IS_PRINCIPAL = "is_principal";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_SCHOOL_ID = "school_id";

    private final SharedPreferences preferences;

    private SharedPrefManager(Context context) {
        // Taking the application context keeps the manager from holding on to an Activity, and
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getApplicationContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Also sets SMSUtils.school_Id to the signed-in user's school, for upload keys. */
    public static SharedPrefManager getInstance(Context context) {
        // No instance is cached. Android hands back the same SharedPreferences object for the same
        // file name, so separate managers still read and write one store.
        SharedPrefManager manager = new SharedPrefManager(context);
        // This runs on every call, so SMSUtils.school_Id becomes "" when no school_id was ever
        // saved.
        SMSUtils.school_Id = manager.getUser().getSchool_id();
        return manager;
    }

    public User getUser() {
        // The defaults stand for nobody signed in: a fresh install gives User(-1, "", -1, false,
        // "", "").
        return new User(
                preferences.getInt(KEY_ID, -1),
                preferences.getString(KEY_NAME, ""),
                preferences.getInt(KEY_ROLE, -1),
                preferences.getBoolean(KEY_IS_PRINCIPAL, false),
                preferences.getString(KEY_TOKEN, ""),
                preferences.getString(KEY_SCHOOL_ID, ""));
    }

    /** A saved String setting; "" when it was never saved. */
    public String getKeyValue(String key) {
        return preferences.getString(key, "");
    }

    public void addKeyValue(String key, String value) {
        // apply() updates memory at once and writes to disk in the background. A following
        // getKeyValue already sees the value, but a failed disk write is not reported.
        preferences.edit().putString(key, value).apply();
    }

    /**
     * An immutable snapshot, since every field is final and is set only by the constructor.
     */
    public static class User {
        private final int id;
        private final String name;
        private final int role;
        private final boolean isPrincipal;
        private final String token;
        private final String school_id;

        public User(int id, String name, int role, boolean isPrincipal, String token, String school_id) {
            this.id = id;
            this.name = name;
            this.role = role;
            this.isPrincipal = isPrincipal;
            this.token = token;
            this.school_id = school_id;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /** SMSUtils.PARENT_CODE, TEACHER_CODE, or another role code. */
        public int getRole() {
            return role;
        }

        public boolean isUserPrincipal() {
            return isPrincipal;
        }

        public String getToken() {
            return token;
        }

        public String getSchool_id() {
            return school_id;
        }
    }
}
