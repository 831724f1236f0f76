package com.cyvetix.mp3converter;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the conversion jobs, each under its id, and whether the app was bought,
 * in the app's SharedPreferences.
 */
public class JobStore {

    static final String PAID = "paid";

    private final SharedPreferences preferences;

    public JobStore(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void saveJob(ConversionJob job) {
        try {
            JSONObject json = new JSONObject()
                    .put("source", job.getSource())
                    .put("destinationFormat", job.getDestinationFormat())
                    .put("progress", job.getProgress())
                    .put("conversionId", job.getConversionId())
                    .put("downloadUrl", job.getDownloadUrl())
                    .put("conversionStatus", job.getConversionStatus())
                    .put("dateString", job.getDateString())
                    .put("sizeString", job.getSizeString())
                    .put("localPath", job.getLocalPath());
            preferences.edit().putString(job.getJobId(), json.toString()).apply();
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
    }

    /** No billing exists in this app: nothing in it sets the flag. */
    public boolean isPaid() {
        return preferences.getBoolean(PAID, false);
    }
}
