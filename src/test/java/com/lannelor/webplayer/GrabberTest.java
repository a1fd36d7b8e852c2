/*
 * Tests ShoutCastGrabber and StreamBuffer against a small HTTP station on the loopback interface.
 * setUp starts the shared MIDlet harness and a daemon thread that accepts connections; answer
 * serves each connection on its own thread and records the raw request text. tearDown stops any
 * grabber before closing the server and every accepted socket, so threads blocked on those sockets
 * end. The tests check the recorded requests, the buffer contents and the alert the MIDlet shows.
 */
package com.lannelor.webplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The grabber and its stream buffer against a station written here. */
public class GrabberTest {
    private ServerSocket server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
    private ShoutCastGrabber grabber;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread station = new Thread() {
            public void run() {
                try {
                    while (true) {
                        // accept throws once tearDown closes the server, which ends this loop.
                        answer(server.accept());
                    }
                } catch (IOException closed) {
                }
            }
        };
        // As a daemon the thread does not keep the JVM alive after the tests.
        station.setDaemon(true);
        station.start();
    }

    @After
    public void tearDown() throws IOException {
        // The buffer-only test never creates a grabber, so this stays null.
        if (grabber != null) {
            grabber.stop();
        }
        server.close();
        synchronized (sockets) {
            for (Socket s : sockets) {
                s.close();
            }
        }
    }

    private String link(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    /**
     * /moved redirects to /Live.MP3, which sends its header and then audio until the grabber hangs
     * up; any other path is refused with an error notice.
     */
    private void answer(final Socket socket) {
        sockets.add(socket);
        new Thread() {
            public void run() {
                try {
                    InputStream in = socket.getInputStream();
                    StringBuilder request = new StringBuilder();
                    int c;
                    // Bytes are read until the blank line that ends the headers, or until end of
                    // stream.
                    while (request.indexOf("\r\n\r\n") == -1 && (c = in.read()) != -1) {
                        request.append((char) c);
                    }
                    requests.add(request.toString());
                    // The second space-separated token is the request target, e.g. "/moved" from
                    // "GET /moved HTTP/1.1".
                    String path = request.toString().split(" ")[1];
                    OutputStream out = socket.getOutputStream();
                    if (path.equals("/moved")) {
                        out.write(("HTTP/1.0 302 Found\r\nLocation: " + link("/Live.MP3") + "\r\n\r\n").getBytes("ISO-8859-1"));
                    } else if (path.equals("/Live.MP3")) {
                        out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes("ISO-8859-1"));
                        // 32768 zero bytes serve as audio; the following read blocks until the
                        // grabber sends more or hangs up, keeping the stream open meanwhile.
                        out.write(new byte[32768]);
                        out.flush();
                        in.read();
                    } else {
                        out.write("HTTP/1.0 503 Service Unavailable\r\nicy-notice1: Error: the station is full\r\n\r\n"
                                .getBytes("ISO-8859-1"));
                    }
                    socket.close();
                } catch (IOException e) {
                }
            }
        }.start();
    }

    @Test
    public void requestsWithAHostAndFollowsARedirectAsGiven() throws Exception {
        final StreamBuffer buffer = new StreamBuffer(Harness.midlet, 10);
        // No start call follows, so the grabber begins fetching once it is constructed.
        grabber = new ShoutCastGrabber(Harness.midlet, link("/moved"), buffer, 1, 0, null, null, "");
        Harness.waitFor("buffered audio", new Callable<Boolean>() {
            public Boolean call() {
                return !buffer.isEmpty();
            }
        });
        // Both requests must use HTTP/1.1 with a Host header carrying the port, and the redirect
        // target must be requested with the same path it was given.
        String host = "HTTP/1.1\r\nHost: 127.0.0.1:" + server.getLocalPort() + "\r\n\r\n";
        assertEquals(Arrays.asList("GET /moved " + host, "GET /Live.MP3 " + host), requests);
    }

    @Test
    public void reportsAStationThatAnswersWithAnError() throws Exception {
        grabber = new ShoutCastGrabber(Harness.midlet, link("/full"), new StreamBuffer(Harness.midlet, 10), 1, 0,
                null, null, "");
        // The expected text shows the station's status line in lower case after the error prefix.
        assertTrue(Harness.alert().startsWith("ShoutCast Grabber Error: http/1.0 503 service unavailable"));
        assertTrue(grabber.getError());
    }

    @Test
    public void aZeroLengthReadOfTheBufferLosesNothing() throws Exception {
        StreamBuffer buffer = new StreamBuffer(Harness.midlet, 10);
        for (String chunk : new String[] {"ab", "cd"}) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(chunk.getBytes("ISO-8859-1"));
            buffer.put(data);
        }
        InputStream in = buffer.get();
        byte[] b = new byte[4];
        // A zero-length read returns 0 and must not consume a chunk.
        assertEquals(0, in.read(b, 0, 0));
        // Only 2 of the 4 requested bytes come back, so one read returns at most one buffered
        // chunk; the next read gets "cd".
        assertEquals(2, in.read(b, 0, 4));
        assertEquals(2, in.read(b, 2, 2));
        assertEquals("abcd", new String(b, "ISO-8859-1"));
    }
}
