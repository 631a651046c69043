/*
 * Holds the settings of one HTTP request as chainable setters and leaves the transfer itself to a
 * subclass through execute, which works from these protected fields. A caller gets an instance
 * from createConnector, chains setters, calls send, then reads getLocation or readResponse. send
 * clears the response code and location before execute runs, so values from an earlier send do not
 * carry over to the next one.
 */
package com.lanvelin.automosmetrowifi;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import lombok.Lombok;

public abstract class HttpConnector {

    private static boolean modernDisabled = false;
    private static boolean forceModern = false;

    protected String logTag = "HttpConnector";
    protected String address = null;
    protected String data = null;
    protected int respCode = 0;
    protected String location = null;
    protected int method = HttpMethod.GET;
    protected boolean loadCookies = true;
    protected boolean saveCookies = true;
    protected boolean followRedirects = true;
    protected String referer = null;
    protected InputStream input = null;
    protected boolean readBody = true;
    protected int connTimeout = 5000;
    protected int readTimeout = 10000;

    protected HttpConnector() {}

    /**
     * With both static flags false, SDK 21 or newer gets HttpUrlConnector and older SDKs get
     * HttpClientConnector; forceModern picks HttpUrlConnector on any SDK, and modernDisabled
     * overrides both and always picks HttpClientConnector.
     */
    public static HttpConnector createConnector() {
        return (!modernDisabled && (Build.VERSION.SDK_INT >= 21 || forceModern)) ? new HttpUrlConnector() : new HttpClientConnector();
    }

    /**
     * Maps a HttpMethod constant to its request name; any other value, such as the 0 used for an
     * unset code, yields null.
     */
    public static String methodName(int method) {
        return (method == HttpMethod.GET) ? "GET": ((method == HttpMethod.POST) ? "POST" : null);
    }

    public final HttpConnector setConnTimeout(int value) {
        this.connTimeout = value;
        return this;
    }

    public final HttpConnector setAddress(String value) {
        this.address = value;
        return this;
    }

    public final HttpConnector setLoadCookies(boolean value) {
        this.loadCookies = value;
        return this;
    }

    public final HttpConnector setMethod(int value) {
        this.method = value;
        return this;
    }

    public final HttpConnector setData(String value) {
        this.data = value;
        return this;
    }

    public final String getLocation() {
        return this.location;
    }

    public final int getMethod() {
        return this.method;
    }

    public final HttpConnector setReferer(String value) {
        this.referer = value;
        return this;
    }

    public final HttpConnector skipReadBody() {
        this.readBody = false;
        return this;
    }

    /**
     * Joins the body line by line with the line breaks dropped, so a body of "a\nb" comes back as
     * "ab". Without a stream it returns an empty string, and a read error ends the loop and
     * returns whatever was read up to that point.
     */
    public final String readResponse() {
        if (this.input == null) {
            return "";
        }

        String response = "";
        InputStreamReader isReader = new InputStreamReader(this.input);
        BufferedReader bReader = new BufferedReader(isReader);
        try {
            String line;
            while ((line = bReader.readLine()) != null) {
                response += line;
            }
        } catch (IOException e) {
        }
        return response;
    }

    protected abstract void execute() throws Throwable;

    public final HttpConnector send() {
        this.respCode = 0;
        this.location = null;

        Throwable exception = null;
        try {
            execute();
        } catch (Throwable e) {
            exception = e;
        }

        // Rethrows whatever execute threw, checked or not, without wrapping or declaring it, so
        // callers see the original exception type.
        if (exception != null)
            Lombok.sneakyThrow(exception);

        return this;
    }

}
