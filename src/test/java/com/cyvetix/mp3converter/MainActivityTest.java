/*
 * Launches MainActivity under Robolectric against a TestPeer that already answers the host and
 * format calls, and checks the text on screen once the worker thread ends. One test runs a full
 * conversion of a file: Uri to mp3; the other asks for a format the server does not offer and
 * checks that nothing is uploaded.
 */
package com.cyvetix.mp3converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestPeer peer;

    @Before
    public void setUp() throws Exception {
        System.setProperty("avservice.host", "127.0.0.1");
        // Storage is mounted so the final download can be saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        peer = new TestPeer();
        peer.answers.put("GetInstance", TestPeer.soap("GetInstance", true, "127.0.0.1"));
        // Offers mp3 and ogg for wav, so mp3 passes the offer check and wma fails it.
        peer.answers.put("GetDestinationFormatsFor", TestPeer.soap("GetDestinationFormatsFor", true, "mp3 ogg"));
        peer.answers.put("GetSourceFormatsFor", TestPeer.soap("GetSourceFormatsFor", true, "wav flac"));
    }

    @After
    public void tearDown() {
        peer.stop();
    }

    /** Launches the app as Android would, waits for its conversion to end and gives what the screen shows. */
    static String launch(Intent intent) throws InterruptedException {
        // setup runs onCreate, which starts the worker; the Intent needs data or worker stays
        // null.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waits at most 20 seconds for the conversion, which polls status at least once with a
        // one-second sleep.
        activity.worker.join(20000);
        // Runs the posted message so it reaches the TextView before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The activity's only view, set as the content, is its first child.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void convertsAFileAndShowsWhereItIsSaved() throws Exception {
        // The upload gives conversion id 42, whose status points at /download/42 with state
        // Completed, so the first poll ends the loop.
        peer.answers.put("upload", ConversionClientTest.UPLOADED);
        peer.answers.put("GetConversionStatus", TestPeer.soap("GetConversionStatus", true,
                "<a:result>http://127.0.0.1/download/42</a:result><a:status>Completed</a:status>"));
        peer.answers.put("/download/42", "converted audio");
        File source = folder.newFile("song.wav");
        Files.writeString(source.toPath(), "RIFF test audio");

        // Uri.fromFile gives a file: Uri, so the source is uploaded rather than sent as a URL.
        String screen = launch(new Intent(Intent.ACTION_MAIN, Uri.fromFile(source)).putExtra("format", "mp3"));

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "MP3 Converter/song.mp3");
        // The screen shows the saved path, and the file holds exactly the downloaded bytes.
        assertEquals("Saved to " + saved.getPath(), screen);
        assertEquals("converted audio", Files.readString(saved.toPath()));
    }

    @Test
    public void stopsWhenTheFormatIsNotOffered() throws Exception {
        // wma is not in "mp3 ogg", so the activity stops at the offer check.
        String screen = launch(new Intent(Intent.ACTION_MAIN, Uri.parse("/sdcard/song.wav")).putExtra("format", "wma"));

        assertEquals("wav cannot be converted to wma", screen);
        // The peer received no upload, proving nothing was sent.
        assertNull(peer.requests.get("upload"));
    }
}
