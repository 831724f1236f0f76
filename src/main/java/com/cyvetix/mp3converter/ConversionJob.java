/*
 * Holds one conversion: the constructor derives the source format and output file name from the
 * source's last path segment, and the setters record what later steps learn, the conversion id
 * once sent, the download URL and status from polling, then local path, date and size after
 * download. Each instance gets a fresh random id, under which it is saved and its progress
 * broadcasts are tagged.
 */
package com.cyvetix.mp3converter;

import android.net.Uri;

import java.util.Locale;
import java.util.UUID;

/**
 * One conversion: its source (a file path, a file: or content: Uri, or an http(s) URL),
 * the format to convert it to, and what the server and the download tell of it.
 */
public class ConversionJob {

    /**
     * A new random UUID per instance, so two jobs for the same source still have different keys.
     */
    private final String jobId = UUID.randomUUID().toString();
    private final String source;
    private final String sourceFormat;
    private final String destinationFormat;
    private final String fileName;
    private int progress;
    private String conversionId;
    private String downloadUrl;
    private String conversionStatus;
    private String dateString;
    private String sizeString;
    private String localPath;

    public ConversionJob(String source, String destinationFormat) {
        this.source = source;
        this.destinationFormat = destinationFormat;
        // the converted file is named after the source, with the destination format as its extension
        String name = Uri.parse(source).getLastPathSegment();
        int dot = name.lastIndexOf('.');
        // With no dot, dot is -1 and the whole segment, lowercased, becomes the source format:
        // "track" gives "track".
        sourceFormat = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        // Only the last extension is replaced: "song.live.wav" to mp3 gives "song.live.mp3".
        fileName = (dot < 0 ? name : name.substring(0, dot)) + "." + destinationFormat;
    }

    public String getJobId() {
        return jobId;
    }

    public String getSource() {
        return source;
    }

    public String getSourceFormat() {
        return sourceFormat;
    }

    public String getDestinationFormat() {
        return destinationFormat;
    }

    public String getFileName() {
        return fileName;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getConversionId() {
        return conversionId;
    }

    public void setConversionId(String conversionId) {
        this.conversionId = conversionId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getConversionStatus() {
        return conversionStatus;
    }

    public void setConversionStatus(String conversionStatus) {
        this.conversionStatus = conversionStatus;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public String getSizeString() {
        return sizeString;
    }

    public void setSizeString(String sizeString) {
        this.sizeString = sizeString;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
