/*
 * Tests RMSCookieConnector against a local HttpServer whose handler echoes the incoming Cookie
 * header as the body and sets sid to the request's query. fetch() opens through the connector with
 * the store name cookieStore, reads the whole body and closes through the connector, so each
 * response's Set-Cookie is in place for the next request.
 */
package com.lannelor.webplayer.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lannelor.webplayer.Harness;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import javax.microedition.io.HttpConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** RMSCookieConnector against a web server that sets "sid" to its query and answers with the cookies it got. */
public class CookieTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // String.valueOf turns a missing Cookie header into the text null.
                byte[] body = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).getBytes("UTF-8");
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + ex.getRequestURI().getQuery() + "; path=/");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String fetch(String url) throws Exception {
        HttpConnection c = RMSCookieConnector.open(url, "cookieStore");
        InputStream in = c.openInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            body.write(b);
        }
        RMSCookieConnector.close(c, in, null);
        return body.toString("UTF-8");
    }

    @Test
    public void sendsOnlyTheLatestValueAndOnlyToTheHostThatSetIt() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/?";
        // First request: no cookie yet, so "null", and sid=1 is set. The second sends sid=1, and
        // the third sends only sid=2, the latest value.
        assertEquals("null", fetch(url + "1"));
        // trim drops whitespace the connector may add around the header.
        assertEquals("sid=1;", fetch(url + "2").trim());
        assertEquals("sid=2;", fetch(url + "3").trim());

        // Different host, so nothing from the store is attached when it opens.
        HttpConnection other = RMSCookieConnector.open("http://x127.0.0.1/", "cookieStore");
        assertNull(other.getRequestProperty("cookie"));
        other.close();
    }
}
