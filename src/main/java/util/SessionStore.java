package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's session, kept in the shared preferences; each call reads them anew.
 */
public class SessionStore {
    private final SharedPreferences preferences;

    public SessionStore(Context context) {
        this.preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** @return the home id, or null when there is none */
    public String getHomeId() {
        return preferences.getString("home_id", null);
    }

    public void setHomeId(String homeId) {
        preferences.edit().putString("home_id", homeId).apply();
    }

    public void setPassphrase(String passphrase) {
        preferences.edit().putString("passphrase", passphrase).apply();
    }

    public void setConnected(boolean connected) {
        preferences.edit().putBoolean("connected", connected).apply();
    }
}
