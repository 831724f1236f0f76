package com.cyvetix.mp3converter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start under Robolectric, not a test (the README's test command does not run it):
 * mvn -q test -Dtest=Launch -Dsource=FILE_OR_URL -Dformat=mp3 -Davservice.host=127.0.0.1
 * It does Android's part (storage mounted, in target/storage, and Android's HTTP stack), launches
 * MainActivity with that Intent and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the device's storage, in a folder that outlasts the run
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("target/storage").toAbsolutePath());
        TestPeer.useAndroidHttpStack();
        Intent intent = new Intent(Intent.ACTION_MAIN, Uri.parse(System.getProperty("source")))
                .putExtra("format", System.getProperty("format"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView screen = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String shown = "";
        boolean running;
        do {
            running = activity.worker != null && activity.worker.isAlive();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            if (!shown.equals(screen.getText().toString())) {
                shown = screen.getText().toString();
                System.out.println(shown);
            }
        } while (running);
    }
}
