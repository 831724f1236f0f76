package com.cyvetix.mp3converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConversionClientTest {

    static final String HOST = "127.0.0.1";
    /**
     * The upload's plain answer: status true and value 42, which becomes the job's conversion id;
     * MainActivityTest reuses it.
     */
    static final String UPLOADED = "<Value><description></description><status>true</status><value>42</value></Value>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestPeer peer;
    private Application app;
    private ConversionClient client;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Points the client at the test peer; fetchInstanceAsksTheConfiguredAddress checks that
        // this address comes back.
        System.setProperty("avservice.host", HOST);
        peer = new TestPeer();
        app = RuntimeEnvironment.getApplication();
        client = new ConversionClient(app);
        IntentFilter filter = new IntentFilter("com.cyvetix.mp3converter.ACTION_UPLOAD_PROGRESS_INIT");
        filter.addAction("com.cyvetix.mp3converter.ACTION_UPLOAD_PROGRESS");
        filter.addAction("com.cyvetix.mp3converter.ACTION_DOWNLOAD_PROGRESS");
        // Collects every progress broadcast the client sends, as action suffix and job id.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The 32 characters dropped are "com.cyvetix.mp3converter.ACTION_", leaving e.g.
                // "UPLOAD_PROGRESS 1f0e...".
                broadcasts.add(intent.getAction().substring(32) + " " + intent.getStringExtra("progress_job_id"));
            }
        }, filter, "com.cyvetix.mp3converter.PRIVATE", null, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        peer.stop();
    }

    /**
     * Renders the saved pairs as "source>destination" separated by spaces, e.g. "wav>mp3 wav>ogg";
     * call it only after pairs were saved.
     */
    private String pairs() {
        StringBuilder text = new StringBuilder();
        for (FormatPair pair : AppRepository.getInstance(app).getFormats())
            text.append(pair.getSource()).append('>').append(pair.getDestination()).append(' ');
        return text.toString().trim();
    }

    /**
     * A 15-byte file, "RIFF test audio", whose bytes the upload must carry unchanged.
     */
    private ConversionJob wavFile() throws Exception {
        File source = folder.newFile("song.wav");
        Files.writeString(source.toPath(), "RIFF test audio");
        return new ConversionJob(source.getPath(), "mp3");
    }

    private File documents() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    @Test
    public void fetchInstanceAsksTheConfiguredAddress() {
        peer.answers.put("GetInstance", TestPeer.soap("GetInstance", true, HOST));

        assertEquals(List.of(HOST), client.fetchInstance("1"));
        String request = peer.requests.get("GetInstance");
        assertTrue(request, request.startsWith("/AVService/AVService.svc?wsdl <s:Envelope"));
        // The paid argument "1" goes out as <paid>1</paid>, after the platform and app ids.
        assertTrue(request, request.contains("<GetInstance xmlns=\"http://tempuri.org/\"><platformId>PLATFORM_ID_PLACEHOLDER"
                + "</platformId><appId>APP_ID_PLACEHOLDER</appId><paid>1</paid></GetInstance>"));
    }

    @Test
    public void fetchDestinationFormatsSavesAPairForEach() {
        peer.answers.put("GetDestinationFormatsFor", TestPeer.soap("GetDestinationFormatsFor", true, "mp3 ogg"));

        // The one element "mp3 ogg" is kept as one string but saved as a pair per destination.
        assertEquals(List.of("mp3 ogg"), client.fetchDestinationFormats("wav", HOST));
        assertTrue(peer.requests.get("GetDestinationFormatsFor").contains("<sourceFormat>wav</sourceFormat>"));
        assertEquals("wav>mp3 wav>ogg", pairs());
    }

    @Test
    public void fetchSourceFormatsAddsToTheSavedPairs() {
        peer.answers.put("GetSourceFormatsFor", TestPeer.soap("GetSourceFormatsFor", true, "wav flac"));
        // With no pairs saved yet this call gives null; once one pair is saved it returns the list
        // and appends a pair per source.
        assertNull(client.fetchSourceFormats("mp3", HOST));

        AppRepository.getInstance(app).saveFormats(new ArrayList<>(List.of(new FormatPair("wav", "ogg"))));
        assertEquals(List.of("wav flac"), client.fetchSourceFormats("mp3", HOST));
        assertEquals("wav>ogg wav>mp3 flac>mp3", pairs());
    }

    @Test
    public void uploadFileSendsTheBytesAndKeepsTheConversionId() throws Exception {
        // commit writes the paid flag at once, so the upload path below ends in 1.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(JobStore.PAID, true).commit();
        peer.answers.put("upload", UPLOADED);
        ConversionJob job = wavFile();

        assertTrue(client.uploadFile(job, HOST, "_"));
        // Lets the posted broadcasts reach the receiver before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42", job.getConversionId());
        String request = peer.requests.get("upload");
        assertTrue(request, request.startsWith("/AVFileService/AVFileService.svc/Convert/PLATFORM_ID_PLACEHOLDER/APP_ID_PLACEHOLDER/"));
        // The path ends in source and destination formats, the push token twice and the paid flag;
        // the body is the file's bytes.
        assertTrue(request, request.endsWith("/wav/mp3/_/_/1 RIFF test audio"));
        // Exactly two broadcasts, init then progress, each tagged with this job's id.
        assertEquals(List.of("UPLOAD_PROGRESS_INIT " + job.getJobId(), "UPLOAD_PROGRESS " + job.getJobId()), broadcasts);
        String saved = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString(job.getJobId(), "");
        // After the upload the job is saved under its id with progress 10.
        assertTrue(saved, saved.contains("\"progress\":10"));
    }

    @Test
    public void submitUrlConversionSendsTheEscapedUrl() {
        peer.answers.put("Convert", TestPeer.soap("Convert", true, "7"));
        // The format comes from the last path segment, lowercased, not from the query.
        ConversionJob job = new ConversionJob("http://127.0.0.1:8000/Song.WAV?a=1&b=2", "ogg");

        assertTrue(client.submitUrlConversion(job, HOST, "_"));
        assertEquals("7", job.getConversionId());
        String request = peer.requests.get("Convert");
        assertTrue(request, request.startsWith("/AVUrlService/AVUrlService.svc"));
        // The & in the URL is escaped, and paid is 0 because this test sets no paid flag.
        assertTrue(request, request.contains("<sourceFormat>wav</sourceFormat><destinationFormat>ogg</destinationFormat>"
                + "<configuration></configuration><pushToken>_</pushToken><paid>0</paid>"
                + "<url>http://127.0.0.1:8000/Song.WAV?a=1&amp;b=2</url>"));
    }

    @Test
    public void fetchConversionStatusGivesTheDownloadUrlAndTheStatus() {
        // The status value holds a result and a status element, which the client returns in that
        // order.
        peer.answers.put("GetConversionStatus", TestPeer.soap("GetConversionStatus", true,
                "<a:result>http://127.0.0.1/download/7</a:result><a:status>Completed</a:status>"));

        assertEquals(List.of("http://127.0.0.1/download/7", "Completed"), client.fetchConversionStatus("7", HOST));
        assertTrue(peer.requests.get("GetConversionStatus").contains("<conversionId>7</conversionId>"));
    }

    @Test
    public void downloadFileSavesTheResultInDocuments() throws Exception {
        // Storage must be mounted, or downloadFile fails with a toast, as the last test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        peer.answers.put("/download/7", "converted audio");
        ConversionJob job = new ConversionJob("/sdcard/Music/song.wav", "mp3");
        job.setDownloadUrl("http://127.0.0.1/download/7");

        assertTrue(client.downloadFile(job));
        shadowOf(Looper.getMainLooper()).idle();
        // The file goes to Documents/MP3 Converter under the job's file name, song.mp3.
        File saved = new File(documents(), "MP3 Converter/song.mp3");
        assertEquals("converted audio", Files.readString(saved.toPath()));
        assertEquals(saved.getPath(), job.getLocalPath());
        // "converted audio" is 15 bytes, below 1024, so the size is shown in bytes.
        assertEquals("15 B", job.getSizeString());
        assertEquals(FileFormatter.formatDate(new Date(saved.lastModified())), job.getDateString());
        // The saved file is handed to the media scanner.
        assertEquals(Set.of(saved.getPath()), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(List.of("DOWNLOAD_PROGRESS " + job.getJobId()), broadcasts);
    }

    @Test
    public void statusFalseFailsEachCall() throws Exception {
        // Each answer has status false, so every call fails even with a 200 reply.
        peer.answers.put("GetDestinationFormatsFor", TestPeer.soap("GetDestinationFormatsFor", false, ""));
        peer.answers.put("Convert", TestPeer.soap("Convert", false, ""));
        peer.answers.put("GetConversionStatus", TestPeer.soap("GetConversionStatus", false, ""));
        peer.answers.put("upload", "<Value><description>unknown</description><status>false</status><value></value></Value>");

        assertNull(client.fetchDestinationFormats("xyz", HOST));
        // A failed format call saves no pairs.
        assertNull(AppRepository.getInstance(app).getFormats());
        assertFalse(client.submitUrlConversion(new ConversionJob("http://127.0.0.1/song.xyz", "mp3"), HOST, "_"));
        assertNull(client.fetchConversionStatus("99", HOST));
        ConversionJob job = wavFile();
        assertFalse(client.uploadFile(job, HOST, "_"));
        assertNull(job.getConversionId());
    }

    @Test
    public void anAnswerOtherThan200FailsEachCall() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every answer is 500 while the bodies would otherwise succeed, so each call must fail on
        // the code alone.
        peer.code = 500;
        peer.answers.put("GetInstance", TestPeer.soap("GetInstance", true, HOST));
        peer.answers.put("upload", UPLOADED);
        peer.answers.put("/download/7", "converted audio");
        ConversionJob job = wavFile();
        job.setDownloadUrl("http://127.0.0.1/download/7");

        assertNull(client.fetchInstance("0"));
        assertFalse(client.uploadFile(job, HOST, "_"));
        assertNull(job.getConversionId());
        assertFalse(client.downloadFile(job));
        assertNull(job.getLocalPath());
    }

    @Test
    public void aCutOffAnswerGivesNullNotWhatWasRead() {
        String answer = TestPeer.soap("GetInstance", true, "127.0.\n0.1");
        peer.answers.put("GetInstance", answer);
        // Cuts the body two bytes past the newline, shorter than its declared length; the client
        // must give null rather than the part read.
        peer.cutAt = answer.indexOf('\n') + 2;

        assertNull(client.fetchInstance("0"));
    }

    @Test
    public void downloadFileKeepsNoFileOutsideItsFolderNorACancelledOne() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        peer.answers.put("/download/7", "converted audio");
        // The encoded slash ends up in the file name the job derives, pointing outside the
        // download folder, so nothing may be written.
        ConversionJob job = new ConversionJob("http://127.0.0.1/..%2Fsong.wav", "mp3");
        job.setDownloadUrl("http://127.0.0.1/download/7");

        assertFalse(client.downloadFile(job));
        assertFalse(new File(documents(), "song.mp3").exists());
        assertNull(job.getLocalPath());

        job = new ConversionJob("/sdcard/Music/song.wav", "mp3");
        job.setDownloadUrl("http://127.0.0.1/download/7");
        // The cancelled flag lives in the shared repository, so downloadFile sees it and keeps no
        // file.
        AppRepository.getInstance(app).setCancelled(true);

        assertFalse(client.downloadFile(job));
        assertFalse(new File(documents(), "MP3 Converter/song.mp3").exists());
        assertNull(job.getLocalPath());
    }

    @Test
    public void downloadFileWithoutStorageShowsAToast() {
        ConversionJob job = new ConversionJob("/sdcard/Music/song.wav", "mp3");
        job.setDownloadUrl("http://127.0.0.1/download/7");

        assertFalse(client.downloadFile(job));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MP3 Converter| Download failed:Storage not available", ShadowToast.getTextOfLatestToast());
    }
}
