/*
 * Builds a SOAP envelope by appending to one buffer, so the calls must come in order:
 * setNamespace, setMethod, any addParameter calls, endMethod, finish, then toString.
 */
package com.cyvetix.mp3converter;

import android.text.TextUtils;

/**
 * Builds the SOAP 1.1 envelope of one call, as postSoapRequest sends it.
 */
public class SoapRequest {

    private final StringBuilder envelope = new StringBuilder(
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>");
    private String namespace;
    private String method;

    public SoapRequest setNamespace(String namespace) {
        this.namespace = namespace;
        return this;
    }

    public SoapRequest setMethod(String method) {
        this.method = method;
        envelope.append('<').append(method).append(" xmlns=\"").append(namespace).append("/\">");
        return this;
    }

    public SoapRequest addParameter(String name, String value) {
        // Only the value is HTML-encoded, so "a=1&b=2" goes out as "a=1&amp;b=2"; the element name
        // is written as given.
        envelope.append('<').append(name).append('>')
                .append(TextUtils.htmlEncode(value))
                .append("</").append(name).append('>');
        return this;
    }

    public SoapRequest endMethod() {
        envelope.append("</").append(method).append('>');
        return this;
    }

    public SoapRequest finish() {
        envelope.append("</s:Body></s:Envelope>");
        return this;
    }

    @Override
    public String toString() {
        return envelope.toString();
    }
}
