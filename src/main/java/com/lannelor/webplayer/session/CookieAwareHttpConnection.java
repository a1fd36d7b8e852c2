/*
 * Wraps an HttpConnection and forwards every call unchanged to it, except the two input-stream
 * openers. Those first reject unwanted response codes and then pass the wrapped connection to
 * RMSCookieConnector.storeCookies before opening the stream. Under the MIDP HttpConnection rules,
 * reading the response code ends the setup state. So the request method, request properties and
 * any output body must be set or written before an input stream is opened.
 */
package com.lannelor.webplayer.session;

import com.lannelor.webplayer.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Delegating HttpConnection that checks the response code and stores cookies
 * before any input stream is opened.
 */
public final class CookieAwareHttpConnection implements HttpConnection {
    /**
     * The wrapped connection that every method delegates to; it is assigned only by the
     * constructor, and a null argument surfaces on the first delegated call.
     */
    private HttpConnection connection;

    public CookieAwareHttpConnection(HttpConnection connection) {
        this.connection = connection;
    }

    public final String getURL() {
        return connection.getURL();
    }

    public final String getProtocol() {
        return connection.getProtocol();
    }

    public final String getHost() {
        return connection.getHost();
    }

    public final String getFile() {
        return connection.getFile();
    }

    public final String getRef() {
        return connection.getRef();
    }

    public final String getQuery() {
        return connection.getQuery();
    }

    public final int getPort() {
         return connection.getPort();
    }

    public final String getRequestMethod() {
        return connection.getRequestMethod();
    }

    public final void setRequestMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    public final String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    public final void setRequestProperty(String key, String value) throws IOException {
        connection.setRequestProperty(key, value);
    }

    public final int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public final String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    public final long getExpiration() throws IOException {
        return connection.getExpiration();
    }

    public final long getDate() throws IOException {
        return connection.getDate();
    }

    public final long getLastModified() throws IOException {
         return connection.getLastModified();
    }

    public final String getHeaderField(String name) throws IOException {
        return connection.getHeaderField(name);
    }

    public final int getHeaderFieldInt(String name, int Default) throws IOException {
        return connection.getHeaderFieldInt(name, Default);
    }

    public final long getHeaderFieldDate(String name, long Default) throws IOException {
        return connection.getHeaderFieldDate(name, Default);
    }

    public final String getHeaderField(int i) throws IOException {
        return connection.getHeaderField(i);
    }

    public final String getHeaderFieldKey(int i) throws IOException {
        return connection.getHeaderFieldKey(i);
    }

    public final String getType() {
        return connection.getType();
    }

    public final String getEncoding() {
        return connection.getEncoding();
    }

    public final long getLength() {
         return connection.getLength();
    }

    /**
     * Closing only delegates, so a caller that never opens an input stream never reaches
     * storeCookies or the response-code check.
     */
    public final void close() throws IOException {
        connection.close();
    }

    /**
     * The order matters: the check runs before storeCookies, so a rejected code throws before any
     * cookie handling and before a stream exists.
     */
    public final InputStream openInputStream() throws IOException {
        Log.write("RMSCookieConnector.openInputStream1");
        checkResponseCode();
        RMSCookieConnector.storeCookies(connection);
        return connection.openInputStream();
    }

    /**
     * Runs the same check-then-store sequence as openInputStream for the data-stream variant; only
     * the log tag differs.
     */
    public final DataInputStream openDataInputStream() throws IOException {
        Log.write("RMSCookieConnector.openInputStream2");
        checkResponseCode();
        RMSCookieConnector.storeCookies(connection);
        return connection.openDataInputStream();
    }

    /**
     * Output streams skip the check and the cookie step because the request body is written before
     * any response exists.
     */
    public final OutputStream openOutputStream() throws IOException {
        return connection.openOutputStream();
    }

    public final DataOutputStream openDataOutputStream() throws IOException {
        return connection.openDataOutputStream();
    }

    // Only 200 and 302 are accepted; any other code is reported as an IOException.
    private void checkResponseCode() throws IOException {
        int responseCode;
        // For 200 the first test fails, so nothing is thrown; 302 passes the first test but fails
        // the second. A 500 throws with the message "500; " followed by the server's response
        // message, and so do other success or redirect codes such as 201 or 301.
        if(((responseCode = connection.getResponseCode()) != HttpConnection.HTTP_OK) &&
                (responseCode != HttpConnection.HTTP_MOVED_TEMP))
            throw new IOException(responseCode + "; " + connection.getResponseMessage());
    }
}
