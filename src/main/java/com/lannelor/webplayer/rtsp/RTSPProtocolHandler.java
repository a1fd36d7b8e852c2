/*
 * Speaks the RTSP control dialogue over an input and output stream that the caller hands in:
 * DESCRIBE, SETUP for each track, PLAY, PAUSE and TEARDOWN. Each public step builds a text
 * request, and appendCSeq adds the protocol version and a sequence number. sendRequest then writes
 * the request and returns the reply, which the parse methods search for track ids, session, server
 * port, bit rate and mime type. Calls must come in order, doDescribe then doSetup then doPlay, and
 * the described and setUp flags enforce that order. The parsed values are kept in fields and read
 * back through the getters.
 */
package com.lannelor.webplayer.rtsp;

import com.lannelor.webplayer.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class RTSPProtocolHandler {

    /**
     * Base URI placed after each method name; SETUP adds "/trackID=" or "/streamid=" and a track
     * id to it.
     */
    private String requestUri;
    private InputStream input;
    private OutputStream output;

    /**
     * Static, so one counter runs across every handler in the process and never resets: the first
     * request sent gets "CSeq: 1" and the next "CSeq: 2", whichever handler sends it.
     */
    private static int cseq = 1;

    /**
     * Taken from the first SETUP reply and sent in every later SETUP, PLAY, PAUSE and TEARDOWN.
     */
    private String session;
    private String serverPort;
    /**
     * Digit strings in SDP order; the first is set up without a session, the rest with one.
     */
    private Vector trackIds = new Vector(2);

    /**
     * described and setUp gate the order of calls, playing gates only doPause, and TEARDOWN clears
     * all three.
     */
    private boolean described, setUp, playing;
    /**
     * Cleared by parseTrackIds when the SDP has no "trackID=" control lines. That switches SETUP
     * to the "streamid=" form and adds a Range header to PLAY.
     */
    private boolean useTrackId = true;
    private String bitRate;
    private String mimeType;

    public RTSPProtocolHandler(String requestUri, InputStream input, OutputStream output) {
        this.requestUri = requestUri;
        this.input = input;
        this.output = output;
    }

    public void doDescribe() throws IOException {
        // A second call sends nothing, so the SDP is parsed once per described state.
        if (described) return;

        String request = "DESCRIBE " + requestUri;
        request = appendCSeq(request);
        request += "\r\nAccept: application/sdp";

        String response = sendRequest(request);

        // parseTrackIds must run before doSetup, since it fills trackIds and picks useTrackId.
        parseTrackIds(response);
        parseBitRate(response);
        parseMimeType(response);

        described = true;
    }

    public void doSetup() throws IOException {
        if (!described) throw new IOException("RTSP stream error: not described!");
        if (trackIds.size() == 0) throw new IOException("RTSP stream error: no track id!");

        String response = null;
        String request = "";

        if (useTrackId) {
            request = "SETUP " + requestUri + "/trackID=" + trackIds.elementAt(0);
            request = appendCSeq(request);
            request += "\r\nTransport: RTP/AVP;UNICAST;client_port=4000-4001;mode=play," +
                    "RTP/AVP/TCP;UNICAST;mode=play..";
        } else {
            request = "SETUP " + requestUri + "/streamid=" + trackIds.elementAt(0);
            request = appendCSeq(request);
            request += "\r\nTransport: RTP/AVP;UNICAST;client_port=4000-4001;mode=play," +
                    "RTP/AVP/TCP;UNICAST;mode=play..";
        }

        // The first SETUP goes out without a Session header; the server's reply assigns one.
        response = sendRequest(request);
        parseSession(response);

        if (session == null) throw new IOException("RTSP stream error: could not find session info");

        int i;
        // Each further track reuses the session; its reply is only checked for the 200 status, and
        // its content is dropped.
        for (i = 1; i < trackIds.size(); i++) {
            //calling setup for each track.
            if (useTrackId) {
                request = "SETUP " + requestUri + "/trackID=" + trackIds.elementAt(i);
                request = appendCSeq(request);
                request += "\r\nSession: " + session + "\r\n";
                request += "Transport: RTP/AVP;UNICAST;client_port=4000-4001;mode=play," +
                        "RTP/AVP/TCP;UNICAST;mode=play..";
            } else {
                request = "SETUP " + requestUri + "/streamid=" + trackIds.elementAt(i);
                request = appendCSeq(request);
                request += "\r\nSession: " + session + "\r\n";
                request += "Transport: RTP/AVP;UNICAST;client_port=4000-4001;mode=play," +
                        "RTP/AVP/TCP;UNICAST;mode=play..";
            }
            sendRequest(request);
        }

        setUp = true;
    }

    public void doPlay() throws IOException {
        if (!setUp) throw new IOException("RTSP stream error: not setup!");

        // Send PLAY command
        String request = "PLAY " + requestUri;
        request = appendCSeq(request);
        request += "\r\nSession: " + session;

        if (!useTrackId) request += "\r\nRange: ntp=0-";

        String response = sendRequest(request);

        // serverPort stays null if the PLAY reply has no server_port.
        parseServerPort(response);

        playing = true;
    }

    public void doPause() throws IOException {
        // PAUSE is sent only after a successful PLAY; otherwise nothing happens.
        if (!playing) return;

        String request = "PAUSE " + requestUri;
        request = appendCSeq(request);
        request += "\r\nSession: " + session;

        sendRequest(request);

        playing = false;
    }

    public void doTeardown() throws IOException {
        // A handler that is only described has no session, so nothing is sent.
        if (!setUp) return;

        String request = "TEARDOWN " + requestUri;
        request = appendCSeq(request);
        request += "\r\nSession: " + session;

        sendRequest(request);

        // The flags are cleared only after the server answered 200, because sendRequest throws
        // first on any other reply and leaves them set.
        playing = false;
        setUp = false;
        described = false;
    }

    /**
     * Adds the version and CSeq header but no line end; callers add "\r\n" before their next
     * header, and sendRequest adds the closing blank line. For example, "PLAY uri" becomes "PLAY
     * uri RTSP/1.0\r\nCSeq: 3" when the counter stands at 3.
     */
    private static String appendCSeq(String request) {
        return request + " " + "RTSP/1.0" +
                "\r\n" + "CSeq: " + (cseq++);
    }

    /**
     * Ends the request with CRLF CRLF, then reads the whole reply. Throws unless the reply starts
     * with "RTSP/1.0 200 OK".
     */
    private String sendRequest(String request) throws IOException {
        StringBuffer reply = new StringBuffer();
        Log.write(" == CLIENT REQUEST == ");
        Log.write(request + "\r\n" + "\r\n");

        output.write((request + "\r\n" + "\r\n").getBytes());
        output.flush();

        int v;
        Log.write("Available 1: " + input.available());
        // Reads the reply head up to its empty line, then as many body bytes as its
        // Content-Length gives, however the reply is split into packets.
        while (!reply.toString().endsWith("\r\n\r\n") && (v = input.read()) != -1) {
            reply.append((char) v);
        }
        // A lowercased copy makes the header match case-blind, while the reply keeps its case. The
        // 15 skipped characters are "content-length:", so "Content-Length: 460\r\n" gives 460 and
        // 460 more bytes are read, each byte becoming one char.
        String head = reply.toString().toLowerCase();
        int at = head.indexOf("content-length:");
        if (at != -1) {
            int length = Integer.parseInt(head.substring(at + 15, head.indexOf("\r\n", at)).trim());
            while (length-- > 0 && (v = input.read()) != -1) {
                reply.append((char) v);
            }
        }

        String buffer = reply.toString();

        Log.write("RESP: " + buffer);

        if (!buffer.startsWith("RTSP/1.0 200 OK"))
            throw new IOException("RTSP stream error: server returned invalid code: " + buffer);

        Log.write(" == SERVER RESPONSE == ");
        Log.write(buffer.trim());

        return buffer;
    }

    /**
     * Prefers "a=control:trackID=" and falls back to "a=control:streamid=". The digits after the
     * key are kept: "a=control:trackID=12" gives "12".
     */
    private void parseTrackIds(String response) {
        String keyString = "a=control:trackID=";
        int startOffset;
        int keyLen = keyString.length();
        int idStart;
        String temp = response;

        if ((startOffset = temp.indexOf(keyString)) == -1) {
            keyString = "a=control:streamid=";
            keyLen = keyString.length();
            startOffset = temp.indexOf(keyString);
            // Set even when no streamid line is found either; trackIds then stays empty, so
            // doSetup throws.
            useTrackId = false;
        }

        while (startOffset != -1) {
            idStart = startOffset + keyLen;
            int end = idStart;
            while (end < temp.length() && Character.isDigit(temp.charAt(end))) end++;
            // For "a=control:trackID=3\r\n", idStart points at "3" and end stops at "\r". Only the
            // text after the id is searched next, so each control line adds one id.
            String trackId = temp.substring(idStart, end);
            temp = temp.substring(end, temp.length());
            startOffset = temp.indexOf(keyString);
            trackIds.addElement(trackId);
        }
    }

    /**
     * In both forms the session runs to the end of the "Session: " line, and session is left
     * unchanged if the header is absent.
     */
    private void parseSession(String response) {
        // Store the session
        String keyString = "Session: ";
        int startOffset, endOffset;

        if (useTrackId) {
            startOffset = response.indexOf(keyString);
            if (startOffset != -1) {
                endOffset = response.indexOf("\n", startOffset + 1);
                session = response.substring(startOffset + keyString.length(), endOffset);
                session = session.trim();
            }
        }
        else {
            startOffset = response.indexOf(keyString);
            if (startOffset != -1) {
                endOffset = response.indexOf("\n", startOffset + 1);
                session = response.substring(startOffset + keyString.length(), endOffset);
                session = session.trim();
            }
        }
    }

    /**
     * Takes the digits after "server_port=": "server_port=6970-6971" and "server_port=6970" give
     * "6970".
     */
    private void parseServerPort(String response) {
        // Store the server port
        String keyString = "server_port=";
        int startOffset, endOffset;
        startOffset = response.indexOf(keyString);
        if (startOffset != -1) {
            endOffset = startOffset + keyString.length();
            while (endOffset < response.length() && Character.isDigit(response.charAt(endOffset))) endOffset++;
            serverPort = response.substring(startOffset + keyString.length(), endOffset);
            serverPort = serverPort.trim();
        }

    }

    /**
     * Null until a PLAY reply carried server_port.
     */
    public String getPort() {
        return serverPort;
    }

    private void parseBitRate(String response) {
        String keyString = "a=AvgBitRate:integer;";
        int startOffset, endOffset;

        startOffset = response.indexOf(keyString);
        if (startOffset != -1) {
            // The value runs to the line end and loses its last three characters, so
            // "a=AvgBitRate:integer;128000" gives "128"; a value of three characters or fewer is
            // kept whole.
            endOffset = response.indexOf("\n", startOffset + 1);
            bitRate = response.substring(startOffset + keyString.length(), endOffset);
            bitRate = bitRate.trim();

            if (bitRate.length() > 3)
                bitRate = bitRate.substring(0, bitRate.length() - 3);
        }
    }

    /**
     * Null if the SDP had no AvgBitRate line.
     */
    public String getBitRate() {
        return bitRate;
    }

    private void parseMimeType(String response) {
        String keyString = "a=mimetype:string;";
        int startOffset, endOffset;

        startOffset = response.indexOf(keyString);
        if (startOffset != -1) {
            endOffset = response.indexOf("\n", startOffset + 1);
            mimeType = response.substring(startOffset + keyString.length(), endOffset);
            mimeType = mimeType.trim();
            // Lowercased first; then, if the value opens with a quote, its first and last
            // characters are dropped, so a quoted Audio/MP4 gives audio/mp4.
            mimeType = mimeType.toLowerCase();

            if (mimeType.startsWith("\""))
                mimeType = mimeType.substring(1, mimeType.length() - 1);
        }
    }

    /**
     * Null if the SDP had no mimetype line.
     */
    public String getMimeType() {
        return mimeType;
    }
}
