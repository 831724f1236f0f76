package com.cyvetix.mp3converter;

/**
 * One conversion that the server offers: from a source format to a destination format.
 */
public class FormatPair {

    private final String source;
    private final String destination;

    public FormatPair(String source, String destination) {
        this.source = source;
        this.destination = destination;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }
}
