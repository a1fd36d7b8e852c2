/*
 * Opens the RTSP control connection over a TCP socket from the Java ME connector framework, drives
 * an RTSPProtocolHandler through it and receives RTP media on a UDP datagram connection. connect
 * runs DESCRIBE, SETUP and PLAY, while checkServer runs only DESCRIBE. read then takes one
 * datagram at a time and returns the payload after its RTP header. disconnect releases everything,
 * and openSocket calls it whenever a socket already exists.
 */
package com.lannelor.webplayer.rtsp;

import com.lannelor.webplayer.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.SocketConnection;

public class RTSPSourceStream {
    private String host;
    private String path;
    private String port;
    private String scheme;

    private boolean connected = false;

    private RTSPProtocolHandler protocolHandler;

    private InputStream inputStream;
    private OutputStream outputStream;

    private DatagramConnection datagram;
    private SocketConnection socket;

    /**
     * Only host is checked, rejecting null or blank; scheme, port and path are joined as given
     * into the socket and request URIs.
     */
    public RTSPSourceStream(String scheme, String host, String port, String path) throws IOException {
        if (host == null || host.trim().equals("")) {
            throw new IOException("rstp link is null");
        }
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path;
    }

    public boolean isConnected() {
        return connected;
    }

    private void openSocket(String uri) throws IOException {
        // Replacing a socket runs disconnect, which sends TEARDOWN only if the old handler was set
        // up.
        if (socket != null) disconnect();

        socket = (SocketConnection) Connector.open(uri);
        // DELAY 0 turns off the small-write delay; LINGER and KEEPALIVE are set to 0 too.
        socket.setSocketOption(SocketConnection.DELAY, 0);
        socket.setSocketOption(SocketConnection.LINGER, 0);
        socket.setSocketOption(SocketConnection.KEEPALIVE, 0);
        inputStream = socket.openInputStream();
        outputStream = socket.openOutputStream();
    }

    public boolean checkServer() throws IOException {
        openSocket("socket://" + host + ":" + port);

        protocolHandler = new RTSPProtocolHandler(scheme + host + path, inputStream, outputStream);
        protocolHandler.doDescribe();

        // Returns true or throws; connected stays false, so a later connect opens a fresh socket,
        // and the described-only handler sends no TEARDOWN.
        return true;
    }

    public void connect() throws IOException {
        if (connected) return;

        openSocket("socket://" + host + ":" + port);

        protocolHandler = new RTSPProtocolHandler(scheme + host + path, inputStream, outputStream);
        protocolHandler.doDescribe();
        protocolHandler.doSetup();

        // Local port 4000 matches client_port in the SETUP Transport header and is bound before
        // PLAY, so it is already listening when the server starts to send.
        datagram = (DatagramConnection) Connector.open("datagram://:4000");

        protocolHandler.doPlay();
        connected = true;
    }

    public void disconnect() throws IOException {
        // TEARDOWN goes out first, while the control socket is still open. If it fails, the
        // connection is still released and the failure is thrown afterwards.
        IOException teardownError = null;
        try {
            if (protocolHandler != null) protocolHandler.doTeardown();
        } catch (IOException e) {
            teardownError = e;
        }
        if (datagram != null) datagram.close();
        if (inputStream != null) inputStream.close();
        if (outputStream != null) outputStream.close();
        if (socket != null) socket.close();

        // Nulling the fields lets a later connect or openSocket start over without closing them
        // twice.
        outputStream = null;
        inputStream = null;
        datagram = null;
        socket = null;
        protocolHandler = null;

        connected = false;
        if (teardownError != null) throw teardownError;
    }

    public String getContentType() {
        String contentType = "";
        // Empty before checkServer or connect; null when the SDP had no mimetype line.
        if (protocolHandler != null) contentType = protocolHandler.getMimeType();
        return contentType;
    }

    private static RTPPacket parsePacket(Datagram datagram, byte[] byteBuffer) {
        long ssrcByte1 = 0, ssrcByte0 = 0, ssrc = 0;
        int ssrcByte3 = 0, ssrcByte2 = 0;

        // Low seven bits of the second byte; the top bit, the RTP marker, is dropped.
        byte payloadType = (byte) ((byteBuffer[1] & 0xff) & 127);

        // Sequence number
        short receivedSeqNr = (short) ((byteBuffer[2] << 8) | (byteBuffer[3] & 0xff));

        // TimeStamp
        int timeStamp = ((byteBuffer[4] & 0xff) << 24) | ((byteBuffer[5] & 0xff) << 16)
                | ((byteBuffer[6] & 0xff) << 8) | (byteBuffer[7] & 0xff);

        // The first byte is widened to long before shifting so a set top bit stays positive: 0xFF
        // gives 4278190080, keeping ssrc within 0 to 4294967295.
        ssrcByte0 = ((long) (byteBuffer[8] & 0xff) << 24);
        ssrcByte1 = ((byteBuffer[9] & 0xff) << 16);
        ssrcByte2 = ((byteBuffer[10] & 0xff) << 8);
        ssrcByte3 = (byteBuffer[11] & 0xff);

        ssrc = ssrcByte0 | ssrcByte1 | ssrcByte2 | ssrcByte3;

        RTPPacket packet = new RTPPacket();
        packet.setSequenceNumber(receivedSeqNr);
        packet.setTimeStamp(timeStamp);
        packet.setSSRC(ssrc);
        packet.setPayloadType(payloadType);
        // payload follows the 12-byte RTP header
        byte[] data = new byte[datagram.getLength() - 12];
        for (int x = 0; x < data.length; x++) {
            data[x] = byteBuffer[x + 12];
        }

        packet.setData(data);

        return packet;
    }

    public byte[] read(int offset, int len) throws IOException {

        byte[] container = new byte[len];
        Datagram inputDatagram = datagram.newDatagram(container, len);
        // Waits for one datagram; len is the size of the receive buffer.
        datagram.receive(inputDatagram);

        // Checked here because parsePacket reads bytes 0 to 11 and sizes the payload as the length
        // minus 12.
        if (inputDatagram.getLength() < 12)
            throw new IOException("RTSP stream error: RTP packet shorter than header");

        RTPPacket packet = parsePacket(inputDatagram, inputDatagram.getData());
        byte[] ret = packet.getData();
        Log.write(packet + " with media length: " + ret.length);
        return ret;
    }
}
