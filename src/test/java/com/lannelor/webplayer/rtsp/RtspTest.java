/*
 * Runs RTSPSourceStream against an RTSP peer in this process on a free loopback port. setUp starts
 * an accept loop on a daemon thread. serve() gives each connection its own thread, which records
 * every request and replies by method; DESCRIBE gets an SDP with two audio tracks named after
 * control. After answering PLAY the peer sends two datagrams to UDP port 4000 for the stream to
 * read. Tests set control, split and closeAfterPlay before connecting, then check the recorded
 * requests through request().
 */
package com.lannelor.webplayer.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lannelor.webplayer.Harness;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** RTSPSourceStream over RTSPProtocolHandler and RTPPacket against a peer written here. */
public class RtspTest {
    private ServerSocket server;
    /**
     * Peer threads add while the test thread reads; request() also holds the lock while it
     * iterates.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Prefix written into the SDP, so trackID yields a=control:trackID=1 and a SETUP for
     * .../trackID=1.
     */
    private String control;
    /** Replies go out in pieces, with pauses between them. */
    private boolean split;
    /** The server closes the control connection once it has answered PLAY. */
    private boolean closeAfterPlay;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        // Port 0 lets the system pick a free port; 5 is the backlog.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread peer = new Thread() {
            public void run() {
                try {
                    while (true) {
                        serve(server.accept());
                    }
                } catch (IOException closed) {
                }
            }
        };
        peer.setDaemon(true);
        peer.start();
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    private static String readRequest(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // Reads byte by byte up to the blank line, so no body bytes are consumed. At end of stream
        // it returns what it has, which is empty when nothing arrived and ends serve's loop.
        while (!sb.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    /** Answers one control connection; after PLAY it sends RTP datagrams to port 4000. */
    private void serve(final Socket socket) {
        new Thread() {
            public void run() {
                try {
                    InputStream in = socket.getInputStream();
                    String request;
                    while (!(request = readRequest(in)).isEmpty()) {
                        requests.add(request);
                        // CSeq is always 1 whatever the request carried.
                        String head = "RTSP/1.0 200 OK\r\nCSeq: 1\r\n";
                        String reply = head + "\r\n";
                        if (request.startsWith("DESCRIBE")) {
                            String sdp = "v=0\r\nm=audio 0 RTP/AVP 97\r\na=control:" + control + "=1\r\n"
                                    + "m=audio 0 RTP/AVP 98\r\na=control:" + control + "=2\r\n"
                                    + "a=AvgBitRate:integer;128000\r\na=mimetype:string;\"audio/AMR\"\r\n";
                            // Content-Length uses the character count, which equals the byte count
                            // under ISO-8859-1.
                            reply = head + "Content-Type: application/sdp\r\nContent-Length: " + sdp.length()
                                    + "\r\n\r\n" + sdp;
                        } else if (request.startsWith("SETUP")) {
                            reply = head + "Date: Thu, 17 Dec 2026 10:00:00 GMT\r\nSession: 4711\r\n\r\n";
                        } else if (request.startsWith("PLAY")) {
                            reply = head + "Transport: RTP/AVP;unicast;client_port=4000-4001;server_port=6970-6971\r\n\r\n";
                        }
                        // For replies without a body this is the full length, so the third piece
                        // is empty.
                        int body = reply.indexOf("\r\n\r\n") + 4;
                        // Split mode sends the first byte, the rest of the headers and the body
                        // separately, 200 ms apart, so the client must put a reply together from
                        // several reads.
                        for (String piece : split ? new String[] {reply.substring(0, 1), reply.substring(1, body),
                            reply.substring(body)} : new String[] {reply}) {
                            socket.getOutputStream().write(piece.getBytes("ISO-8859-1"));
                            socket.getOutputStream().flush();
                            Thread.sleep(split ? 200 : 0);
                        }
                        if (request.startsWith("PLAY")) {
                            sendRtp();
                            // Leaving the loop closes the socket without waiting for TEARDOWN.
                            if (closeAfterPlay) {
                                break;
                            }
                        }
                    }
                    socket.close();
                } catch (IOException | InterruptedException e) {
                }
            }
        }.start();
    }

    private static void sendRtp() throws IOException {
        DatagramSocket udp = new DatagramSocket();
        byte[] packet = {(byte) 0x80, (byte) 0xe1, 0x12, 0x34, 0, 0, 0x10, 0, 0x11, 0x22, 0x33, 0x44, 'a', 'm', 'r'};
        InetAddress local = InetAddress.getByName("127.0.0.1");
        udp.send(new DatagramPacket(packet, packet.length, local, 4000));
        // Only the first five bytes the second time, which read() must reject as shorter than the
        // header.
        udp.send(new DatagramPacket(packet, 5, local, 4000));
        udp.close();
    }

    private String request(String start) {
        synchronized (requests) {
            for (String r : requests) {
                if (r.startsWith(start)) {
                    return r;
                }
            }
        }
        fail("no " + start + " in " + requests);
        // Not reached, since fail() throws; it is needed to compile.
        return null;
    }

    @Test
    public void connectsReadsRtpAndDisconnectsWithTrackIds() throws Exception {
        control = "trackID";
        RTSPSourceStream stream = new RTSPSourceStream("rtsp://", "127.0.0.1", "" + server.getLocalPort(), "/live.sdp");
        // checkServer sends DESCRIBE, and the content type comes from the SDP mimetype in lower
        // case.
        assertTrue(stream.checkServer());
        assertEquals("audio/amr", stream.getContentType());
        assertTrue(request("DESCRIBE").indexOf("\r\nAccept: application/sdp\r\n") != -1);
        stream.connect();
        assertTrue(stream.isConnected());
        // Request lines name the host without the port. The first SETUP has no session, and the
        // second reuses the Session from the SETUP reply.
        assertTrue(request("SETUP rtsp://127.0.0.1/live.sdp/trackID=1 RTSP/1.0").indexOf("Session") == -1);
        assertTrue(request("SETUP rtsp://127.0.0.1/live.sdp/trackID=2 RTSP/1.0").indexOf("Session: 4711") != -1);
        assertTrue(request("PLAY rtsp://127.0.0.1/live.sdp RTSP/1.0").indexOf("Session: 4711") != -1);

        // read() returns only the payload after the header.
        assertArrayEquals("amr".getBytes(), stream.read(0, 1500));
        try {
            stream.read(0, 1500);
            fail("a datagram shorter than the RTP header is read");
        } catch (IOException e) {
            assertEquals("RTSP stream error: RTP packet shorter than header", e.getMessage());
        }
        stream.disconnect();
        assertTrue(request("TEARDOWN rtsp://127.0.0.1/live.sdp RTSP/1.0").indexOf("Session: 4711") != -1);
        assertEquals(false, stream.isConnected());
    }

    /**
     * Split replies add pauses, so this test gets a longer time limit.
     */
    @Test(timeout = 20000)
    public void usesTheStreamIdFormWithRepliesInPieces() throws Exception {
        control = "streamid";
        split = true;
        RTSPSourceStream stream = new RTSPSourceStream("rtsp://", "127.0.0.1", "" + server.getLocalPort(), "/live.sdp");
        stream.connect();
        // connect() alone, without checkServer, still learns the content type.
        assertEquals("audio/amr", stream.getContentType());
        request("SETUP rtsp://127.0.0.1/live.sdp/streamid=1 RTSP/1.0");
        assertTrue(request("SETUP rtsp://127.0.0.1/live.sdp/streamid=2 RTSP/1.0").indexOf("Session: 4711") != -1);
        String play = request("PLAY rtsp://127.0.0.1/live.sdp RTSP/1.0");
        assertTrue(play, play.indexOf("Session: 4711\r\nRange: ntp=0-") != -1);
        stream.disconnect();
    }

    @Test
    public void releasesTheConnectionWhenTheServerHasClosedIt() throws Exception {
        control = "trackID";
        // The peer closes after PLAY, so the TEARDOWN sent by disconnect must fail.
        closeAfterPlay = true;
        RTSPSourceStream stream = new RTSPSourceStream("rtsp://", "127.0.0.1", "" + server.getLocalPort(), "/live.sdp");
        stream.connect();
        try {
            stream.disconnect();
            fail("TEARDOWN on a closed connection succeeds");
        } catch (IOException e) {
            // Even when TEARDOWN fails, the stream counts itself as disconnected.
            assertFalse(stream.isConnected());
        }
        closeAfterPlay = false;
        // A new connect opens a fresh control connection and succeeds.
        stream.connect();
        assertTrue(stream.isConnected());
        stream.disconnect();
    }
}
