package com.lannelor.webplayer.service;

import com.lannelor.webplayer.WebPlayerMidlet;
import com.lannelor.webplayer.common.CommonThread;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;

/**
 * The responsobility of this class
 * is to send /POST multipart/form-data
 * to specific server address
 *
 * It is a very proprietary class.
 * Hard-coded list of forms and addresses
 */
public class EmailClient extends CommonThread {
    private String from;
    private String to;
    private String subject;
    private String message;
    private String responseMessage;

    /**
     * @param owner of resulting status
     * @param from sender address
     * @param to recipient address
     * @param subject of the e-mail
     * @param message to recipients
     */
    public EmailClient(WebPlayerMidlet owner, String from, String to, String subject, String message) {
        super(owner);

        this.from = from;
        this.to = to;
        this.subject = subject;
        this.message = message;

        // start the threaded activity
        new Thread(this).start();
    }//EmailClient().

    /**
     * @return string prefix that will be appended
     * before displaying error message
     */
    public final String getErrorPrefix() {
        return "Email Clent Error: ";
    }//getErrorPrefix().

    private void showResponse(String resp) {
        // create simple alert
        Alert a = new Alert("Response");
        a.setString(resp);
        // keep it until the user dismisses it
        a.setTimeout(Alert.FOREVER);
        // show it with current display
        display.setCurrent(a);
    }//showResponse().

    /**
     * @return the stored response message
     */
    public String getResponseMessage() {
        return responseMessage;
    }//getResponseMessage().

    /**
     * Sends the form to the server and shows the outcome
     */
    public void run() {

        HttpConnection c = null;
        InputStream is = null;
        DataOutputStream dos = null;

        String url = "http://player.example/broadcast/send_mail.php?";
        int len;

        try {
            try {
                c = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

                c.setRequestProperty("User-Agent", "mWebPlayer");
                c.setRequestProperty("Content-Language", "en-US");

                // set method POST to send large amount of data
                c.setRequestMethod(HttpConnection.POST);

                // create boundary text message
                String boundary = "------------------";
                Random rand = new Random(System.currentTimeMillis());
                boundary += Integer.toHexString(rand.nextInt());
                boundary += Integer.toHexString(rand.nextInt());

                // create message fields
                // string buffer
                StringBuffer sb = new StringBuffer();
                // opening boundary
                sb.append("--" + boundary + "\r\n");
                // login name
                sb.append(
                        (new StringBuffer())
                            .append("Content-Disposition: form-data; name=\"u\"\r\n\r\n")
                            .append("demouser")
                            .append("\r\n")
                            .append("--")
                            .append(boundary)
                            .append("\r\n")
                            .append("Content-Disposition: form-data; name=\"to\"\r\n\r\n")
                            .append( to )
                            .append("\r\n")
                            .append("--")
                            .append(boundary)
                            .append("\r\n")
                            .append("Content-Disposition: form-data; name=\"from\"\r\n\r\n")
                            .append( from )
                            .append("\r\n")
                            .append("--")
                            .append(boundary)
                            .append("\r\n")
                            .append("Content-Disposition: form-data; name=\"sbj\"\r\n\r\n")
                            .append( subject )
                            .append("\r\n")
                            .append("--")
                            .append(boundary)
                            .append("\r\n")
                            .append("Content-Disposition: form-data; name=\"msg\"\r\n\r\n")
                            .append( message )
                            .append("\r\n")
                            .append("--")
                            .append(boundary)
                            .append("\r\n\r\n")
                            .append("\r\n")
                            .append("--")
                            .append(boundary)
                            .append("--\r\n")
                            .toString()
                );

                // set the outgoing data sent as multipart/form-data content type
                // with boundary delimiter
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // get output stream and send the values
                dos = c.openDataOutputStream();
                // write the data string to the buffer
                dos.write(sb.toString().getBytes());
                // done writing
                dos.close();
                dos = null;

                // get input stream, the result should be 200
                is = c.openInputStream();

                len = (int) c.getLength();
                if (len == -1) {
                    // assume the response I'm looking for
                    // will not exceed 255 bytes
                    len = 255;
                }
                byte[] buff = new byte[len];

                // read full response, assume less than 255 bytes
                int n = 0, r;
                while (n < len && (r = is.read(buff, n, len - n)) != -1) n += r;
                // send response for processing
                String response = new String(buff, 0, n);
                // find success values
                if (response.indexOf("200") == -1) {
                    reportError(response);
                }
                else {
                    showResponse(response);
                }//if-else.
            } finally {
                if (dos != null) {
                    dos.close();
                }//if.
                if (is != null) {
                    is.close();
                }//if.
                if (c != null) {
                    c.close();
                }//if.
            }//try-finally.
        } catch (Exception e) {
            reportError(e.getMessage());
        }//try-catch.

    }//run().

}//EmailClient.
