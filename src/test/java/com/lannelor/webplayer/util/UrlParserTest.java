/*
 * Pins how UrlParser splits links into protocol with its separator, host, port and path, and how
 * URLencode escapes text.
 */
package com.lannelor.webplayer.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The link rules the grabber builds its socket, HTTP and RTSP requests from. */
public class UrlParserTest {
    @Test
    public void splitsLinksWithDefaults() {
        UrlParser full = new UrlParser("http://radio.example:8000/live/stream.mp3?id=7");
        assertEquals("http://", full.getProtocol());
        assertEquals("radio.example", full.getHost());
        assertEquals(8000, full.getPort());
        assertEquals("/live/stream.mp3?id=7", full.getPath());

        // No port gives 80, and no path gives "/".
        UrlParser bare = new UrlParser("http://radio.example");
        assertEquals(80, bare.getPort());
        assertEquals("/", bare.getPath());

        // A query straight after the port gets a leading slash in the path.
        UrlParser query = new UrlParser("rtsp://radio.example:554?x=1");
        assertEquals("rtsp://", query.getProtocol());
        assertEquals("radio.example", query.getHost());
        assertEquals(554, query.getPort());
        assertEquals("/?x=1", query.getPath());
    }

    @Test
    public void encodesSessionIds() {
        assertEquals("ab-_.*09", UrlParser.URLencode("ab-_.*09"));
        // A space becomes a plus sign; other characters are percent-escaped by their UTF-8 bytes,
        // so é gives %C3%A9.
        assertEquals("a+b%2F%3D%C3%A9", UrlParser.URLencode("a b/=\u00e9"));
    }
}
