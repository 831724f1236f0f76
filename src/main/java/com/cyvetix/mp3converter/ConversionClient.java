/*
 * Talks to a remote audio/video conversion service over plain HTTP. The SOAP calls each build a
 * SoapRequest and send it through postSoapRequest, which turns any non-200 reply or exception into
 * the string NOT_OK. A good reply body goes to a matching pull parser that walks the XML for a
 * status, a description and a value or result. uploadFile instead streams a file or content URI as
 * a raw POST body, and downloadFile writes the converted result into a public folder; both
 * broadcast percentage progress under a permission. The paid flag and job saves go through
 * jobStore, while saved format pairs and the download cancel flag live in the AppRepository
 * singleton.
 */
package com.cyvetix.mp3converter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jaredrummler.android.device.DeviceName;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The network methods block, so on Android they have to run off the main thread. The calls shown
 * report failure as null or false rather than letting exceptions escape.
 */
public class ConversionClient {

    /**
     * Used for broadcasts, the content resolver, string resources, toasts and repository lookups;
     * uploads and downloads post their toasts through its main looper.
     */
    private Context context;
    /**
     * Supplies the paid flag sent with uploads and URL conversions, and saves the job when
     * uploadFile records its first progress.
     */
    JobStore jobStore;

    /**
     * Fabric is initialized with the Crashlytics kit here, before any of the Answers or
     * Crashlytics logging that the other methods do.
     */
    public ConversionClient(Context ctx) {
        this.context = ctx;
        jobStore = new JobStore(context);
        Fabric.with(context, new Crashlytics());
    }

    /**
     * Asks the GetInstance operation for a single value, passing paid through as given. Returns a
     * one-element list, or null when the call fails, the server reports a false status, or no
     * value text is found.
     */
    public ArrayList<String> fetchInstance(String paid) {
        SoapRequest request = new SoapRequest();
        request.setNamespace("http://tempuri.org") // Set namespace
                .setMethod("GetInstance") // Set method name
                .addParameter("platformId", "PLATFORM_ID_PLACEHOLDER")
                .addParameter("appId", "APP_ID_PLACEHOLDER")
                .addParameter("paid", paid)
                .endMethod()
                .finish();

        // Unlike the other SOAP calls, the host is read from the avservice.host system property,
        // with a fixed address used when the property is unset.
        String url = "http://" + System.getProperty("avservice.host", "203.0.113.10") + "/AVService/AVService.svc?wsdl";

        ArrayList<String> result = null;
        String response = postSoapRequest(
                url,
                "http://tempuri.org/IAVService/GetInstance",
                request);

        // postSoapRequest never returns null, so equals is safe to call here; NOT_OK stands for
        // both a non-200 reply and an exception during the call.
        if (response.equals("NOT_OK")) {
            Answers.getInstance().logCustom(new CustomEvent("Server fails")
                    .putCustomAttribute("Methods", "GetInstance")
                    .putCustomAttribute("GetInstance", "Not OK"));
            return null;
        }

        result = this.parseInstanceResponse(response);

        // parseInstanceResponse only ever builds one-element lists, so any non-null result passes
        // this size check.
        if (result != null && result.size() == 1)
            return result;
        else
            return null;
    }

    /**
     * Scans the reply event by event and returns the first non-null text met while the current tag
     * name is a:value, wrapped in a one-element list. Null comes back on a false a:status, on
     * reaching the GetInstanceResponse end tag first, or on any exception.
     */
    public ArrayList<String> parseInstanceResponse(String xml) {

        String error = null;

        int eventType;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp;

            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));

            // tag starts as the name of the first event, normally the envelope's start tag. If
            // that first event has no name, tag is null, the equals call below throws, and the
            // Throwable catch turns that into a null return.
            eventType = xpp.next();
            String tag = xpp.getName();

            while (true) {
                if (tag.equals("GetInstanceResponse") && eventType == XmlPullParser.END_TAG) {
                    break;
                }
                // getText gives null on tag events, and tag still holds the latest element name,
                // so this picks up the text inside a:description. The description has to come
                // before a:status to reach the failure log.
                if (tag.equals("a:description") && xpp.getText() != null) {
                    error = xpp.getText();
                }
                // Only a status text of exactly false logs the last description seen and leaves
                // the loop, giving a null return; any other status text is ignored.
                if (tag.equals("a:status")) {
                    String statusText = xpp.getText();
                    if (statusText != null) {
                        if (statusText.equals("false")) {
                            Answers.getInstance().logCustom(new CustomEvent("Server fails")
                                    .putCustomAttribute("Methods", "GetInstance")
                                    .putCustomAttribute("GetInstance", error));
                            break;
                        }
                    }
                }
                // The first non-null text under a:value ends the scan at once; any later value is
                // never read.
                if (tag.equals("a:value")) {
                    String text = xpp.getText();
                    if (text != null) {
                        ArrayList<String> resultList = new ArrayList<>();
                        resultList.add(text);
                        return resultList;
                    }
                }

                // Text and end-of-document events have no name, so tag keeps the latest element
                // name for the next pass; that is how text gets matched to its element above.
                eventType = xpp.next();

                if (xpp.getName() != null)
                    tag = xpp.getName();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Asks which formats the given source format converts to. The single returned value is split
     * on whitespace, and every token is saved as a pair with format as the source. Only this
     * call's pairs go to saveFormats. The raw one-string list is returned, not the tokens.
     */
    public ArrayList<String> fetchDestinationFormats(String format, String host) {
        SoapRequest request = new SoapRequest();
        request.setNamespace("http://tempuri.org") // Set namespace
                .setMethod("GetDestinationFormatsFor") // Set method name
                .addParameter("sourceFormat", format)
                .addParameter("sourceCategory", "")
                .endMethod()
                .finish();

        // The host comes from the caller here, unlike fetchInstance.
        String url = "http://" + host + "/AVService/AVService.svc?wsdl";

        ArrayList<String> result = null;
        String response = postSoapRequest(
                url,
                "http://tempuri.org/IAVService/GetDestinationFormatsFor",
                request);

        if (response.equals("NOT_OK")) {
            Answers.getInstance().logCustom(new CustomEvent("Server fails")
                    .putCustomAttribute("Methods", "GetDestinationFormatsFor")
                    .putCustomAttribute("GetDestinationFormatsFor", "Not OK"));
            return null;
        }

        result = this.parseDestinationFormats(response);

        if (result != null && result.size() == 1) {
            // StringTokenizer splits on spaces, tabs and line breaks. With format wav and a value
            // of "mp3 ogg", the list gets (wav, mp3) and (wav, ogg); a blank value yields an empty
            // list, which is still saved.
            StringTokenizer st = new StringTokenizer(result.get(0));
            ArrayList<FormatPair> formatPairList = new ArrayList<>();
            while (st.hasMoreElements())
                formatPairList.add(new FormatPair(format, st.nextToken()));
            AppRepository.getInstance(context).saveFormats(formatPairList);
            return result;
        } else return null;
    }

    /**
     * Same scan as parseInstanceResponse, ending at the GetDestinationFormatsForResponse end tag
     * and logging failures under GetDestinationFormats.
     */
    public ArrayList<String> parseDestinationFormats(String xml) {

        String error = null;

        int eventType;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp;

            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));

            eventType = xpp.next();
            String tag = xpp.getName();

            while (true) {
                if (tag.equals("GetDestinationFormatsForResponse") && eventType == XmlPullParser.END_TAG) {
                    break;
                }
                if (tag.equals("a:description") && xpp.getText() != null) {
                    error = xpp.getText();
                }
                if (tag.equals("a:status")) {
                    String statusText = xpp.getText();
                    if (statusText != null) {
                        if (statusText.equals("false")) {
                            Answers.getInstance().logCustom(new CustomEvent("Server fails")
                                    .putCustomAttribute("Methods", "GetDestinationFormats")
                                    .putCustomAttribute("GetDestinationFormats", error));
                            break;
                        }
                    }
                }
                if (tag.equals("a:value")) {
                    String text = xpp.getText();
                    if (text != null) {
                        ArrayList<String> resultList = new ArrayList<>();
                        resultList.add(text);
                        return resultList;
                    }
                }

                eventType = xpp.next();

                if (xpp.getName() != null)
                    tag = xpp.getName();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Reverse of fetchDestinationFormats: each returned token becomes a pair with the token as
     * source and format as destination.
     */
    public ArrayList<String> fetchSourceFormats(String format, String host) {
        SoapRequest request = new SoapRequest();
        request.setNamespace("http://tempuri.org") // Set namespace
                .setMethod("GetSourceFormatsFor") // Set method name
                .addParameter("destinationFormat", format)
                .addParameter("destinationCategory", "")
                .endMethod()
                .finish();

        String url = "http://" + host + "/AVService/AVService.svc?wsdl";

        ArrayList<String> result = null;
        String response = postSoapRequest(
                url,
                "http://tempuri.org/IAVService/GetSourceFormatsFor",
                request);

        if (response.equals("NOT_OK")) {
            Answers.getInstance().logCustom(new CustomEvent("Server fails")
                    .putCustomAttribute("Methods", "GetSourceFormatsFor")
                    .putCustomAttribute("GetSourceFormatsFor", "Not OK"));
            return null;
        }

        result = this.parseSourceFormats(response);

        if (result != null && result.size() == 1) {
            StringTokenizer st = new StringTokenizer(result.get(0));
            // Pairs are appended to the list already saved. A null from getFormats therefore
            // aborts with null and saves nothing. This method does not check for pairs already
            // present, so repeated calls can add the same pair again.
            ArrayList<FormatPair> formatPairList = AppRepository.getInstance(context).getFormats();
            if (formatPairList == null)
                return null;
            // With format mp3 and a value of "wav flac", the saved list gains (wav, mp3) and
            // (flac, mp3) after whatever it already held.
            while (st.hasMoreElements())
                formatPairList.add(new FormatPair(st.nextToken(), format));
            AppRepository.getInstance(context).saveFormats(formatPairList);
            return result;
        } else return null;
    }

    /**
     * Same scan as parseInstanceResponse, ending at the GetSourceFormatsForResponse end tag and
     * logging failures under GetSourceFormats.
     */
    public ArrayList<String> parseSourceFormats(String xml) {

        String error = null;

        int eventType;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp;

            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));

            eventType = xpp.next();
            String tag = xpp.getName();

            while (true) {
                if (tag.equals("GetSourceFormatsForResponse") && eventType == XmlPullParser.END_TAG) {
                    break;
                }
                if (tag.equals("a:description") && xpp.getText() != null) {
                    error = xpp.getText();
                }
                if (tag.equals("a:status")) {
                    String statusText = xpp.getText();
                    if (statusText != null) {
                        if (statusText.equals("false")) {
                            Answers.getInstance().logCustom(new CustomEvent("Server fails")
                                    .putCustomAttribute("Methods", "GetSourceFormats")
                                    .putCustomAttribute("GetSourceFormats", error));
                            break;
                        }
                    }
                }
                if (tag.equals("a:value")) {
                    String text = xpp.getText();
                    if (text != null) {
                        ArrayList<String> resultList = new ArrayList<>();
                        resultList.add(text);
                        return resultList;
                    }
                }

                eventType = xpp.next();

                if (xpp.getName() != null)
                    tag = xpp.getName();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Sends the job's source as the raw body of a POST whose path carries the conversion settings,
     * and broadcasts upload progress. On a 200 reply it stores the returned conversion id on the
     * job. Returns true only when the reply parses to an id; any exception or out-of-memory error
     * returns false after logging.
     */
    public boolean uploadFile(ConversionJob job, String host, String pushid) {
        // The paid state travels as the last path segment: 1 when jobStore reports paid, 0
        // otherwise.
        String paid = "0";
        if (jobStore.isPaid()) {
            paid = "1";
        }
        String url;
        File fileToUpload = new File(job.getSource());
        URL pathUrl;
        Uri.Builder builder = new Uri.Builder();

        // appendPath percent-encodes each segment, so a device name such as "Pixel 3" is sent as
        // Pixel%203 and a slash inside a value cannot add a path level. Segment order: Convert,
        // platform id, app id, device name, source format, destination format, an underscore
        // segment, push id, paid flag.
        builder.scheme("http")
                .authority(host)
                .appendPath("AVFileService")
                .appendPath("AVFileService.svc")
                .appendPath("Convert")
                .appendPath("PLATFORM_ID_PLACEHOLDER")
                .appendPath("APP_ID_PLACEHOLDER")
                .appendPath(DeviceName.getDeviceName())
                .appendPath(job.getSourceFormat())
                .appendPath(job.getDestinationFormat())
                .appendPath("_")
                .appendPath(pushid)
                .appendPath(paid);
        url = builder.build().toString();

        try {
            // The job is saved at 10 percent and an init broadcast with status 0 goes out before
            // any network work, so listeners see the job start even if the connection then fails.
            job.setProgress(10); // show some progress
            jobStore.saveJob(job);
            Intent progressIntent = new Intent("com.cyvetix.mp3converter.ACTION_UPLOAD_PROGRESS_INIT");
            progressIntent.putExtra("progress_status", "0");
            progressIntent.putExtra("progress_job_id", job.getJobId());
            // Only receivers holding the named permission get these broadcasts.
            context.sendBroadcast(progressIntent, "com.cyvetix.mp3converter.PRIVATE");

            pathUrl = new URL(url);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) pathUrl.openConnection();
            int bytesRead, bytesAvailable;
            long totalBytesRead = 0;

            InputStream inputStream;
            // A source that is not an existing regular file is parsed as a URI string, such as a
            // content URI. A file path is turned into a file URI, so both kinds are opened through
            // the content resolver.
            if (!fileToUpload.isFile()) {
                inputStream = context.getContentResolver().openInputStream(Uri.parse(job.getSource()));
            } else {
                inputStream = context.getContentResolver().openInputStream(Uri.fromFile(fileToUpload));
            }

            bytesAvailable = inputStream.available();


            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            // available() is taken as the full body length. Fixed-length streaming expects exactly
            // that many bytes to be written, and the count is also the divisor for the progress
            // percentage.
            httpUrlConnection.setFixedLengthStreamingMode(bytesAvailable);
            httpUrlConnection.setRequestMethod("POST");

            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            httpUrlConnection.setRequestProperty("Content-Disposition: form-data; name=\"filedata\"; filename=", job.getFileName());


            DataOutputStream dataOutputStream = new DataOutputStream(httpUrlConnection.getOutputStream());

            // The count is read again just before streaming, and this second value is the one used
            // for progress.
            bytesAvailable = inputStream.available();
            byte[] buffer = new byte[32798];

            // Starts below zero so the first computed percentage counts as a rise.
            int lastProgress = -1;

            // Read file
            bytesRead = inputStream.read(buffer, 0, buffer.length);
            totalBytesRead += bytesRead;
            // Each pass writes the chunk already read and then reads the next. That is why one
            // read comes before the loop, and why -1 ends the loop right after the last write.
            while (bytesRead != -1) {
                dataOutputStream.write(buffer, 0, bytesRead);

                bytesRead = inputStream.read(buffer, 0, buffer.length);
                totalBytesRead += bytesRead;

                // Percentages use long arithmetic and are sent only while below 100 and above the
                // value computed on the previous pass. With 1,000,000 available bytes and full
                // 32,798-byte reads, the first pass totals 65,596. That gives 6,559,600 /
                // 1,000,000 = 6, which exceeds -1, so "6" is broadcast.
                if (totalBytesRead * 100 / bytesAvailable < 100 && totalBytesRead * 100 / bytesAvailable > lastProgress) {
                    Intent progressIntentLoop = new Intent("com.cyvetix.mp3converter.ACTION_UPLOAD_PROGRESS");
                    progressIntentLoop.putExtra("progress_status", String.valueOf(totalBytesRead * 100 / bytesAvailable));
                    progressIntentLoop.putExtra("progress_job_id", job.getJobId());
                    context.sendBroadcast(progressIntentLoop, "com.cyvetix.mp3converter.PRIVATE");
                }

                // Updated on every pass, so the same percentage is not broadcast twice in a row.
                lastProgress = (int) (totalBytesRead * 100 / bytesAvailable);
            }

            boolean success;

            // Blocks until the server's reply status arrives after the whole body has been
            // streamed.
            int responseCode = httpUrlConnection.getResponseCode();
            httpUrlConnection.getResponseMessage();

            /* 200 means success */
            if (responseCode == 200) {
                success = true;

                // Reply lines are concatenated without line breaks before parsing.
                BufferedReader in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                String line;
                String response = "";

                while ((line = in.readLine()) != null) {
                    response += line;
                }
                in.close();

                // parseUploadResponse returns null when no value text is found or the status is
                // false, which turns even a 200 reply into a failed upload.
                String conversionId = parseUploadResponse(response);
                if (conversionId == null)
                    success = false;
                else
                    job.setConversionId(conversionId);
            } else {
                // A non-200 reply is logged both as a server failure and as a failed conversion.
                success = false;
                Answers.getInstance().logCustom(new CustomEvent("Server fails")
                        .putCustomAttribute("Methods", "UploadFile")
                        .putCustomAttribute("UploadFile", "Not OK"));
                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Upload call"));
            }

            // The streams are closed only after the reply has been read.
            inputStream.close();
            dataOutputStream.flush();
            dataOutputStream.close();

            return success;
        } catch (final OutOfMemoryError e) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, context.getString(R.string.out_of_memory), Toast.LENGTH_LONG).show();
                }
            });
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "Upload OutOfMemory"));
            e.printStackTrace();
            Crashlytics.logException(e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();

            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "Upload"));

            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * Asks the URL conversion service to fetch job.getSource() itself, sent as the url parameter.
     * It goes alongside the same device, format, push and paid values that uploadFile puts in its
     * path. On success the returned id is stored on the job.
     */
    public boolean submitUrlConversion(ConversionJob job, String host, String pushId) {
        String paid = "0";
        if (jobStore.isPaid()) {
            paid = "1";
        }

        SoapRequest request = new SoapRequest();
        request.setNamespace("http://tempuri.org") // Set namespace
                .setMethod("Convert") // Set method name
                .addParameter("platformId", "PLATFORM_ID_PLACEHOLDER")
                .addParameter("appId", "APP_ID_PLACEHOLDER")
                .addParameter("deviceDescription", DeviceName.getDeviceName())
                .addParameter("sourceFormat", job.getSourceFormat())
                .addParameter("destinationFormat", job.getDestinationFormat())
                .addParameter("configuration", "")
                .addParameter("pushToken", pushId)
                .addParameter("paid", paid)
                .addParameter("url", job.getSource())
                .endMethod()
                .finish();

        // URL conversions use a separate service path and SOAP action from the other calls.
        String url = "http://" + host + "/AVUrlService/AVUrlService.svc?wsdl";

        String response = postSoapRequest(
                url,
                "http://tempuri.org/IAVUrlService/Convert",
                request);

        if (response.equals("NOT_OK")) {
            Answers.getInstance().logCustom(new CustomEvent("Server fails")
                    .putCustomAttribute("Methods", "UploadUrlFile")
                    .putCustomAttribute("UploadUrlFile", "Not OK"));
            return false;
        }

        // parseConvertResponse returns the id text, or null on a false status or when no value is
        // found.
        String result = this.parseConvertResponse(response);
        if (result != null) {
            job.setConversionId(result);
            return true;
        } else return false;

    }


    /**
     * Reads the upload reply, whose element names carry no a: prefix, and returns the value text
     * or null. Tag matching is case-sensitive: the closing Value tag ends the scan, while text
     * under lowercase value is the result.
     */
    public String parseUploadResponse(String xml) {
        String result = null;
        String error = null;
        boolean statusCaptured = false;
        boolean valueCaptured = false;

        int eventType;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp;

            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));

            eventType = xpp.next();
            String tag = xpp.getName();

            while (true) {
                if (tag.equals("Value") && eventType == XmlPullParser.END_TAG) {
                    break;
                }
                if (tag.equals("description") && xpp.getText() != null) {
                    error = xpp.getText();
                }
                // Any non-null status text other than false marks the status as seen, and the scan
                // stops once both a status and a value have been seen.
                if (tag.equals("status")) {
                    String statusText = xpp.getText();
                    if (statusText != null) {
                        if (statusText.equals("false")) {
                            Answers.getInstance().logCustom(new CustomEvent("Server fails")
                                    .putCustomAttribute("Methods", "UploadFile")
                                    .putCustomAttribute("UploadFile", error));
                            break;
                        } else
                            statusCaptured = true;
                    }
                }
                if (tag.equals("value")) {
                    String text = xpp.getText();
                    if (text != null) {
                        result = text;
                        valueCaptured = true;
                    }
                }

                if (statusCaptured == true && valueCaptured == true)
                    break;

                eventType = xpp.next();

                if (xpp.getName() != null)
                    tag = xpp.getName();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Returning from finally discards any exception still in flight, unchecked ones
            // included. The method therefore returns whatever result held at that point instead of
            // throwing.
            return result;
        }
    }

    /**
     * Same pattern as parseUploadResponse for the URL conversion reply. It uses a:-prefixed names
     * and stops at the ConvertResult end tag; the a:value text is the conversion id.
     */
    public String parseConvertResponse(String xml) {
        String result = null;
        String error = null;
        boolean statusCaptured = false;
        boolean valueCaptured = false;

        int eventType;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp;

            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));

            eventType = xpp.next();
            String tag = xpp.getName();

            while (true) {
                if (tag.equals("ConvertResult") && eventType == XmlPullParser.END_TAG) {
                    break;
                }
                if (tag.equals("a:description") && xpp.getText() != null) {
                    error = xpp.getText();
                }
                if (tag.equals("a:status")) {
                    String statusText = xpp.getText();
                    if (statusText != null) {
                        if (statusText.equals("false")) {
                            Answers.getInstance().logCustom(new CustomEvent("Server fails")
                                    .putCustomAttribute("Methods", "UploadUrlFile")
                                    .putCustomAttribute("UploadUrlFile", error));
                            break;
                        } else
                            statusCaptured = true;
                    }
                }
                if (tag.equals("a:value")) {
                    String text = xpp.getText();
                    if (text != null) {
                        result = text;
                        valueCaptured = true;
                    }
                }

                if (statusCaptured == true && valueCaptured == true)
                    break;

                eventType = xpp.next();

                if (xpp.getName() != null)
                    tag = xpp.getName();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            return result;
        }
    }

    /**
     * Posts the request's XML as UTF-8, with method as the SOAPAction header. Returns the whole
     * reply body, or NOT_OK on a non-200 status or any exception, and never null. Callers compare
     * with NOT_OK before parsing.
     */
    public String postSoapRequest(String url, String method, SoapRequest request) {

        BufferedReader in;
        String response = "";

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            /* milliseconds */
            connection.setReadTimeout(30000);
            // Both the connect and the read step time out after 30 seconds; a timeout surfaces as
            // an exception and so as NOT_OK.
            connection.setConnectTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", method);

            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(request.toString());
            writer.flush();
            // Closing the writer sends the whole body before the response code is requested below.
            writer.close();
            outputStream.close();

            /* 200 means success */
            if (connection.getResponseCode() != 200)
                return "NOT_OK";
            else {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;

                // Lines are joined without line breaks and decoded with the platform default
                // charset.
                while ((inputLine = in.readLine()) != null) {
                    response += inputLine;
                }
                in.close();
                connection.disconnect();

                return response;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return "NOT_OK";
        }
    }

    /**
     * Streams job.getDownloadUrl() into a file named by job.getFileName() inside the download
     * directory, broadcasting progress and honouring the repository cancel flag. After a complete
     * 200 download it registers the file with the media scanner and sets date, size and path on
     * the job. The job is changed in memory only, as nothing here saves it. Every other outcome
     * returns false.
     */
    public boolean downloadFile(ConversionJob job) {

        // Fabric is initialized here as well as in the constructor.
        Fabric.with(context, new Crashlytics());

        boolean success = false;

        try {
            URL mURL = new URL(job.getDownloadUrl());
            HttpURLConnection connection = (HttpURLConnection) mURL.openConnection();

            // getDownloadDirectory returns null when external storage is not mounted; the user is
            // told through a toast posted to the main looper.
            File dir = getDownloadDirectory(context);
            if (dir == null) {
                new Handler(context.getApplicationContext().getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.app_name) + "| " + context.getString(R.string.download_failed) + ":" + context.getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            }

            File file = new File(dir, job.getFileName());
            // Resolving the name against the directory and comparing canonical paths stops a name
            // such as ../other.mp3 from writing outside the folder. The IOException thrown here
            // reaches the IOException catch below, which returns false.
            if (!isInsideDirectory(dir, file)) {
                throw new IOException("File name leaves download directory: " + job.getFileName());
            }

            FileOutputStream fileOutput = new FileOutputStream(file);
            InputStream in = connection.getInputStream();

            int totalSize;
            int status = connection.getResponseCode();
            if (status == 200) {
                totalSize = connection.getContentLength();

                int downloadedSize = 0;
                byte[] buffer = new byte[32798];
                int bufferLength;
                int lastProgress = -1;

                bufferLength = in.read(buffer, 0, buffer.length);
                downloadedSize += bufferLength;
                while (bufferLength != -1) { // while still reading data from remote file
                    // The cancel flag is checked before each chunk is written and is reset at
                    // once, so one cancellation stops only this download and does not carry into
                    // the next.
                    if (AppRepository.getInstance(context).isCancelled()) {
                        AppRepository.getInstance(context).setCancelled(false);
                        break;
                    }

                    fileOutput.write(buffer, 0, bufferLength);

                    bufferLength = in.read(buffer, 0, buffer.length);

                    downloadedSize += bufferLength;

                    // Percentages use int arithmetic and are broadcast only when the whole number
                    // rises. With a total of 200,000 bytes, the first pass has read 65,596, giving
                    // 6,559,600 / 200,000 = 32.
                    if (downloadedSize * 100 / totalSize > lastProgress) {
                        Intent progressIntent = new Intent("com.cyvetix.mp3converter.ACTION_DOWNLOAD_PROGRESS");
                        progressIntent.putExtra("progress_status_download", String.valueOf(downloadedSize * 100 / totalSize));
                        progressIntent.putExtra("progress_job_id", job.getJobId());
                        context.sendBroadcast(progressIntent, "com.cyvetix.mp3converter.PRIVATE");
                    }

                    lastProgress = (downloadedSize * 100 / totalSize);
                }

                fileOutput.close();

                connection.disconnect();

                // After a cancel break, bufferLength still holds the positive count of the
                // unwritten chunk, since a read into a non-empty buffer returns at least one byte
                // or -1; only a normal end leaves it at -1.
                if (bufferLength != -1) { // cancelled: the partial file is not kept
                    file.delete();
                    return false;
                }

                // The scanner gets the path and a MIME type guessed from the file extension, so
                // the new file shows up to media apps.
                MediaScannerConnection.scanFile(context.getApplicationContext(),
                        new String[]{file.getPath()}, new String[]{URLConnection.guessContentTypeFromName(job.getFileName())}, null);
                job.setDateString(FileFormatter.formatDate(new Date(file.lastModified())));
                job.setSizeString(FileFormatter.formatSize(file.length()));
                job.setLocalPath(file.getPath());

                success = true;
            }
        } catch (MalformedURLException e) {
            // MalformedURLException and UnknownHostException extend IOException, so their catches
            // must come before it to compile. The malformed case also logs the URL, job id and
            // conversion status.
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "Download"));
            if (job != null) {
                Crashlytics.log("MalformedURLException url:" + job.getDownloadUrl());
                Crashlytics.log("MalformedURLException jobId:" + job.getJobId());
                Crashlytics.log("MalformedURLException conversionStatus:" + job.getConversionStatus());
            }
            Crashlytics.logException(e);
            success = false;
        } catch (UnknownHostException e) {
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "Download"));
            Crashlytics.logException(e);
            e.printStackTrace();
            success = false;
        } catch (IOException e) {
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "Download"));
            Crashlytics.logException(e);
            e.printStackTrace();
            success = false;
        } catch (Exception ex) {
            // Any non-IO exception is logged the same way and also returns false.
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "Download"));
            Crashlytics.logException(ex);
            ex.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Returns a folder named after the app, creating it if needed, or null when external storage
     * is not mounted. From KitKat on the folder sits in the public Documents directory, whose
     * constant only exists from that release; before that it sits at the storage root.
     */
    public static File getDownloadDirectory(Context context) {
        File file = null;
        String appName = context.getApplicationContext().getString(R.string.app_name);
        if (isStorageMounted()) {
            // create app-specific folder
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                file = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS), appName);
            else
                file = new File(Environment.getExternalStorageDirectory(), appName);


            // The result of mkdirs is not checked, so the path is returned even if the folder
            // could not be made; an existing folder is simply reused.
            file.mkdirs();
        }

        return file;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or removed storage gives false.
     */
    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks that file resolves to a path strictly below dir. The separator is appended before the
     * prefix test, so a sibling such as /x/AppX does not pass as inside /x/App. A target equal to
     * dir itself, as from an empty name, fails because it lacks the trailing separator.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Asks for the status of a conversion id and returns the list from parseConversionStatus, or
     * null on failure.
     */
    public ArrayList<String> fetchConversionStatus(String conversionId, String host) {
        SoapRequest request = new SoapRequest();
        request.setNamespace("http://tempuri.org") // Set namespace
                .setMethod("GetConversionStatus") // Set method name
                .addParameter("conversionId", conversionId)
                .endMethod()
                .finish();

        String url = "http://" + host + "/AVService/AVService.svc?wsdl" + "?wsdl";

        ArrayList<String> result = null;
        String response = postSoapRequest(
                url,
                "http://tempuri.org/IAVService/GetConversionStatus",
                request);

        if (response.equals("NOT_OK")) {
            Answers.getInstance().logCustom(new CustomEvent("Server fails")
                    .putCustomAttribute("Methods", "getConversionStatus")
                    .putCustomAttribute("getConversionStatus", "Not OK"));
            return null;
        }

        result = this.parseConversionStatus(response);

        // Unlike the format calls, more than one entry is accepted here, since the status parser
        // can return a result followed by statuses.
        if (result != null && result.size() >= 1) {
            return result;
        } else return null;
    }

    /**
     * The first non-false a:status is the call's own status and is not kept; each later a:status
     * text joins the result list. a:result starts a fresh list with its text first, so the result
     * is element 0 and only statuses met after it stay. Scanning stops once both have been seen,
     * at the response end tag, or on a false status.
     */
    public ArrayList<String> parseConversionStatus(String xml) {

        ArrayList<String> resultList = null;
        String error = null;
        boolean statusCaptured = false;
        boolean statusValueCaptured = false;
        boolean resultCaptured = false;

        int eventType;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp;

            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));

            eventType = xpp.next();
            String tag = xpp.getName();

            while (true) {
                if (tag.equals("GetConversionStatusResponse") && eventType == XmlPullParser.END_TAG) {
                    break;
                }
                if (tag.equals("a:description") && xpp.getText() != null) {
                    error = xpp.getText();
                }
                if (tag.equals("a:status")) {
                    String statusText = xpp.getText();
                    if (statusText != null) {
                        if (statusText.equals("false")) {
                            Answers.getInstance().logCustom(new CustomEvent("Server fails")
                                    .putCustomAttribute("Methods", "getConversionStatus")
                                    .putCustomAttribute("getConversionStatus", error));
                            break;
                        } else if (statusCaptured == false) {
                            statusCaptured = true;
                        } else {
                            // a status after the first one is part of the result
                            if (resultList == null) {
                                resultList = new ArrayList<String>();
                            }
                            resultList.add(statusText);
                            statusValueCaptured = true;
                        }
                    }
                }
                if (tag.equals("a:result")) {
                    String result = xpp.getText();
                    if (result != null) {
                        // For
                        // <a:status>true</a:status><a:result>R</a:result><a:status>S</a:status>,
                        // the first status is consumed, R starts the list, S is appended, and the
                        // loop stops with [R, S].
                        resultList = new ArrayList<String>();

                        resultList.add(result);
                        resultCaptured = true;
                    }
                }

                if (resultCaptured == true && statusValueCaptured == true)
                    break;

                eventType = xpp.next();

                if (xpp.getName() != null)
                    tag = xpp.getName();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable ignored) {
        } finally {
            // A false status or any exception still returns the list built so far, which may be
            // null.
            return resultList;
        }
    }
}
