/*
 * Runs one conversion from the launching Intent: onCreate registers a receiver that shows progress
 * broadcasts and starts a worker thread running convert. convert walks the server steps in order,
 * host, offered formats, sending, polling, download, saving, and returns either the failed step or
 * where the file went, which the worker posts to the screen.
 */
package com.cyvetix.mp3converter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's start: converts the Intent's data (a file path, a file: or content: Uri, or an
 * http(s) URL) to the format in its extra "format" on the conversion server, and shows how it goes.
 */
public class MainActivity extends Activity {

    private TextView textView;
    Thread worker;

    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download broadcast is told apart by its own extra; any other shows
            // progress_status.
            String progress = intent.hasExtra("progress_status_download")
                    ? intent.getStringExtra("progress_status_download")
                    : intent.getStringExtra("progress_status");
            textView.setText(getString(R.string.progress, progress));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        setContentView(textView);
        // Without data nothing is registered and no worker starts, which onDestroy relies on.
        if (getIntent().getData() == null) {
            textView.setText(R.string.nothing_to_convert);
            return;
        }

        IntentFilter filter = new IntentFilter("com.cyvetix.mp3converter.ACTION_UPLOAD_PROGRESS_INIT");
        filter.addAction("com.cyvetix.mp3converter.ACTION_UPLOAD_PROGRESS");
        filter.addAction("com.cyvetix.mp3converter.ACTION_DOWNLOAD_PROGRESS");
        registerReceiver(progressReceiver, filter, "com.cyvetix.mp3converter.PRIVATE", null, RECEIVER_NOT_EXPORTED);

        final ConversionJob job = new ConversionJob(getIntent().getDataString(), getIntent().getStringExtra("format"));
        // convert blocks on network calls and sleeps, so it runs here; its message goes back to
        // the UI thread to touch the view.
        worker = new Thread(new Runnable() {
            public void run() {
                try {
                    final String message = convert(job);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            textView.setText(message);
                        }
                    });
                } catch (InterruptedException e) {
                    // An interrupt ends the run with no message shown and keeps the thread's
                    // interrupted flag set.
                    Thread.currentThread().interrupt();
                }
            }
        });
        worker.start();
    }

    @Override
    protected void onDestroy() {
        if (worker != null)
            unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

    private String convert(ConversionJob job) throws InterruptedException {
        ConversionClient client = new ConversionClient(this);
        JobStore jobStore = new JobStore(this);

        // The paid flag is sent as "1" or "0"; the first element returned is the host for every
        // later call.
        ArrayList<String> instance = client.fetchInstance(jobStore.isPaid() ? "1" : "0");
        if (instance == null)
            return getString(R.string.step_failed, "GetInstance");
        String host = instance.get(0);

        ArrayList<String> destinations = client.fetchDestinationFormats(job.getSourceFormat(), host);
        if (destinations == null)
            return getString(R.string.step_failed, "GetDestinationFormatsFor");
        // Its result is not used; only the destination list decides below.
        client.fetchSourceFormats(job.getDestinationFormat(), host);
        // The first element is a space-separated list such as "mp3 ogg": asking for wma stops
        // here, before anything is sent.
        if (!Arrays.asList(destinations.get(0).split(" ")).contains(job.getDestinationFormat()))
            return getString(R.string.not_offered, job.getSourceFormat(), job.getDestinationFormat());

        // A source starting with "http" goes as a URL; paths and file: or content: Uris are
        // uploaded.
        boolean sent = job.getSource().startsWith("http")
                ? client.submitUrlConversion(job, host, "_")
                : client.uploadFile(job, host, "_");
        if (!sent)
            return getString(R.string.step_failed, "Convert");

        ArrayList<String> status;
        String state;
        do {
            // Polls once a second; the last element is the state, and any state but Completed or
            // Failed polls again.
            Thread.sleep(1000);
            status = client.fetchConversionStatus(job.getConversionId(), host);
            if (status == null)
                return getString(R.string.step_failed, "GetConversionStatus");
            state = status.get(status.size() - 1);
        } while (!state.equals("Completed") && !state.equals("Failed"));
        // The first element is the download URL, which downloadFile reads from the job.
        job.setDownloadUrl(status.get(0));
        job.setConversionStatus(state);
        if (state.equals("Failed"))
            return getString(R.string.step_failed, "Conversion");
        if (!client.downloadFile(job))
            return getString(R.string.step_failed, "Download");

        // The job is saved only after a successful download.
        jobStore.saveJob(job);
        return getString(R.string.saved, job.getLocalPath());
    }
}
