package com.cyvetix.mp3converter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The app's one repository: the format pairs that the server offers, kept in the app's
 * SharedPreferences, and whether the running download was cancelled.
 */
public class AppRepository {

    private static AppRepository instance;

    private final Context context;
    private final SharedPreferences preferences;
    private volatile boolean cancelled;

    private AppRepository(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static synchronized AppRepository getInstance(Context context) {
        // one for the app: a new Application gets a new one
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new AppRepository(context.getApplicationContext());
        return instance;
    }

    public void saveFormats(ArrayList<FormatPair> formats) {
        StringBuilder text = new StringBuilder();
        for (FormatPair pair : formats)
            text.append(pair.getSource()).append(' ').append(pair.getDestination()).append('\n');
        preferences.edit().putString("formats", text.toString()).apply();
    }

    /** The saved pairs, or null when none were saved. */
    public ArrayList<FormatPair> getFormats() {
        String text = preferences.getString("formats", null);
        if (text == null)
            return null;
        ArrayList<FormatPair> formats = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (!line.isEmpty()) {
                String[] pair = line.split(" ");
                formats.add(new FormatPair(pair[0], pair[1]));
            }
        }
        return formats;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
