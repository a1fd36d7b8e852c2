/*
 * Runs on its own thread to turn a station locator into something playable. If credentials are
 * given it first logs in through a Live365Channel to obtain the locator; then LinkAnalyzer
 * resolves a direct link, unless the locator already holds an rtsp link. Next, runDirectLink
 * either stores an rtsp link in StreamBuffer's static settings or opens the stream over a raw
 * socket or through an HTTP proxy. For byte streams it reads the response header and reports the
 * url, mime type and bitrate to the midlet, then feeds the audio into the shared StreamBuffer in
 * chunks. The stopped flag, raised by stop(), is checked by the reading and waiting loops so the
 * thread can wind down.
 */
package com.lannelor.webplayer;

import com.lannelor.webplayer.common.CommonThread;
import com.lannelor.webplayer.common.Constants;
import com.lannelor.webplayer.common.Log;
import com.lannelor.webplayer.service.Live365Channel;
import com.lannelor.webplayer.util.LinkAnalyzer;
import com.lannelor.webplayer.util.UrlParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.media.Manager;

public class ShoutCastGrabber extends CommonThread {
    private String locator;
    private StreamBuffer buffer;
    /**
     * Set only while a login runs in run(); both it and channelThread are cleared once the channel
     * link has been obtained.
     */
    private Live365Channel live365Channel;
    /**
     * Kept as a field so stop(), called from another thread, can also stop a link resolution still
     * in progress.
     */
    private LinkAnalyzer linkAnalyzer;
    private Thread channelThread = null;
    private String user;
    private String password;
    private String proxyUrl;
    
    /**
     * A value of 1 forces HTTP through proxyUrl instead of a raw socket and makes rtsp links fail.
     */
    private int lockMode;
    
    public ShoutCastGrabber(WebPlayerMidlet midlet, String url, StreamBuffer buffer, int count, int lockMode, String user, String password, String proxyUrl) {
    	super(midlet);
        this.locator = url;
        this.buffer = buffer;
        this.lockMode = lockMode;
        this.user = user;
        this.password = password;
        
        this.proxyUrl = proxyUrl;
        // The proxy request is built by appending "u=webuser&link=..." to proxyUrl, so a trailing
        // '?' is added when missing, e.g. "relay" becomes "relay?".
        if (proxyUrl.endsWith("?") == false) this.proxyUrl += "?";
        
        Log.write("ShoutCastGrabber link: " + url + " " + locator);
        
        // The flags are reset before the thread starts, because run() may begin before the
        // constructor returns.
        stopped = false;
        error = false;
        Thread mainThread = new Thread(this);
        mainThread.setPriority(Thread.MAX_PRIORITY);
        mainThread.start();
    }
    
    public final String getErrorPrefix() {
    	return "ShoutCast Grabber Error: ";
    }
    
    private void showStatus(String message) {
    	if (midlet != null) midlet.setPlayerStatus(message);
    	else Log.write(message);
    }
    
    private void setStreamUrl(String url) {
        String urlString = null;
        
        // Keeps only the first line: cut at the first carriage return, or at the first line feed
        // if there is none.
        int linkIndex = url.indexOf("\r");
        if (linkIndex == -1) linkIndex = url.indexOf("\n");
        if (linkIndex != -1) url = url.substring(0, linkIndex);
        
        urlString = url;
            
        if (midlet != null) midlet.setUrl(urlString);
        else Log.write(urlString);
    }
    
    private void reportBitRate(String bitRateString) {
    	String finalBitRateString = null;
    	
    	// Only the first three characters are passed on, e.g. "1280" becomes "128"; shorter values
    	// pass unchanged and nothing is trimmed.
    	if (bitRateString.length() > 3) finalBitRateString = bitRateString.substring(0, 3);
    	else finalBitRateString = bitRateString;

        if (midlet != null) midlet.setBitRate(finalBitRateString);
        else Log.write(finalBitRateString);
    }
    
    // Detect data's mime type
    private void detectMimeType(String rawMimeType) {
    	// Falls back to audio/mpeg when there is no content type or none of Constants.MIME occurs
    	// in it.
    	String detectedMime = "audio/mpeg";

    	if (rawMimeType != null) {
    		for (int i = 0; i < Constants.MIME.length; i++) {
    			// Substring match in Constants.MIME order, so when two entries both occur in the
    			// raw type the earlier one is chosen.
    			if (rawMimeType.indexOf(Constants.MIME[i]) != -1) {
    				detectedMime = Constants.MIME[i];
    				break;
    			}
    		}
    	}
    	
    	// Stored in StreamBuffer's static field, where getMimeType() returns it for every buffer
    	// instance.
    	StreamBuffer.setMimeType(detectedMime);
    	
    	if (midlet != null) midlet.setMimeType(detectedMime);
    	else Log.write(detectedMime);
    }
    
    public void stop() {
        // Only raises the flag; the loops see it at their next check and return, closing
        // connections in their finally blocks.
        stopped = true;
        if (linkAnalyzer != null) linkAnalyzer.stop();
    }
    
    private boolean parseHeader(String rawResponse) throws Exception {
        // Matching is done on a lowercased copy; the redirect URL is cut from rawResponse at the
        // same indices so it keeps its original case.
        String response = rawResponse.toLowerCase();
        // The word "error" anywhere, including inside a header value, aborts with the whole
        // lowercased header as the message.
        if (response.indexOf("error") != -1) {
            throw new Exception(response);
        }
        
        String value = null;
        
        // "200 ok" also matches an ICY status line such as "ICY 200 OK". Without it only a 302 is
        // followed; every other status returns false and the callers throw "stream service
        // unavailable".
        if (response.indexOf("200 ok") == -1) {
        	int index;
        	if ((index = response.indexOf("302 found")) != -1) {
        		Log.write("Redirected");
        		int startPos = response.indexOf("http://");
        		if (startPos != -1) {
        			int endPos = response.indexOf("\r", startPos + 1);
        			if (endPos == -1) endPos = response.indexOf("\n", startPos + 1);
        			
        			if (endPos != -1) {
        				String redirectUrl = rawResponse.substring(startPos, endPos);
        				Log.write("Redirect url: " + redirectUrl);
        				// The redirect is followed recursively: runDirectLink opens and buffers
        				// the new stream inside this call, so true comes back only after that
        				// stream has ended or been stopped.
        				runDirectLink(redirectUrl.trim());
        				return true;
        			}
        			else return false;
        		}
        		else return false;
        	}
        	else return false;
        }
        
        int index = 0;
        // Get url
        if ((index = response.indexOf("icy-url:")) != -1) {
            // A value runs from just after its name to the next carriage return, or the next line
            // feed if there is none; e.g. "icy-url:x\r\n" yields "x". Without a terminator the
            // field is skipped.
            int nextIndex = response.indexOf("\r", index + 1);
            if (nextIndex == -1) nextIndex = response.indexOf("\n", index + 1);
            if (nextIndex != -1) {
               value = response.substring(index + "icy-url:".length(), nextIndex);
                setStreamUrl(value.toLowerCase());
            }
        }
        
        // Get mime type
        if ((index = response.indexOf("content-type:")) != -1) {
            int nextIndex = response.indexOf("\r", index + 1);
            if (nextIndex == -1) nextIndex = response.indexOf("\n", index + 1);
            if (nextIndex != -1) {
               value = response.substring(index + "content-type:".length(), nextIndex);
               detectMimeType(value.toLowerCase().trim());
            }
        }
        
        
        // Get bitrate
        if ((index = response.indexOf("icy-br:")) != -1) {
            int nextIndex = response.indexOf("\r", index + 1);
            if (nextIndex == -1) nextIndex = response.indexOf("\n", index + 1);
            // Unlike the url and content type, a bitrate with no line terminator is still taken,
            // up to the end of the header text.
            if (nextIndex == -1) nextIndex = response.length();
            
            if (nextIndex != -1) {
               value = response.substring(index + "icy-br:".length(), nextIndex);
               reportBitRate(value.toLowerCase());
            }
        }
        
        // Get bitrate (another option)
        if (response.indexOf("icy-br:") == -1) {
        	// icy-bitrate is only read when icy-br is absent, so at most one bitrate is reported.
        	if ((index = response.indexOf("icy-bitrate:")) != -1) {
	            int nextIndex = response.indexOf("\r", index + 1);
	            if (nextIndex == -1) nextIndex = response.indexOf("\n", index + 1);
	            if (nextIndex == -1) nextIndex = response.length();
	            
	            if (nextIndex != -1) {
	               value = response.substring(index + "icy-bitrate:".length(), nextIndex);
	               reportBitRate(value.toLowerCase());
	            }
	        }
        }
        
        return true;
    }
    
    private void readHeader(InputStream stream, StringBuffer header) throws Exception {
        int charValue = 0;
        
	        // The header ends at its first empty line; the audio follows it.
	        while (!stopped && charValue != -1) {
	            // Reads one byte at a time so no audio after the blank line is consumed; those
	            // bytes stay in the stream for bufferStream. End of stream just stops the loop and
	            // leaves a partial header for parseHeader.
	            charValue = stream.read();
	            header.append((char)charValue);
	            if (header.toString().endsWith("\r\n\r\n")) return;
	        }
    }
    
    private void bufferStream(InputStream stream) throws Exception {
        int n;
        // Reads blocks of up to 1024 bytes and gathers them until eight reads have been done, then
        // hands the gathered bytes to the buffer as one chunk.
        byte[] bytes = new byte[1024];
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(1024);
        
        showStatus("Loading..");

        int streamedKbytes = 0;        
        int counter = 0;
        
        buffer.setLoaded(false);
        while (!stopped && (n = stream.read(bytes)) != -1) {
            bufferStream.write(bytes, 0, n);
            // Sleeps briefly after each read, giving other threads time between reads; this thread
            // was started at maximum priority.
            Thread.sleep(3);
            
            if (stopped) {
            	return;
            }
            
            counter++;
        	// Eight reads make one round; a read may return fewer than 1024 bytes, so a round
        	// carries at most 8 KB, not exactly that amount.
        	if (counter == 8) {
        		streamedKbytes++;
        		
        		// The buffer is marked loaded from the fourth round on, i.e. after 32 reads.
        		if (streamedKbytes > 3) buffer.setLoaded(true);
        		
        		if (!buffer.isFull()) {
		            buffer.put(bufferStream);
		            bufferStream = new ByteArrayOutputStream(1024);
        		}
        		else {
        			try {
	        			while (buffer.isFull() && !stopped) {
	        				Log.write("Waiting..");
	        				Thread.sleep(300);
	        			}
        			}
            		catch (Exception e) {}
        		}
        		counter = 0;
        	}
        }
    }
    
    private void streamOverHttp(String urlString) {
        HttpConnection connection = null;
        InputStream inputStream = null;
        StringBuffer header = new StringBuffer();
        // The header is read and parsed only on the first connection; reconnections go straight to
        // buffering audio.
        boolean headerIsRead = false;
        
        try {
	        // Reconnects each time bufferStream returns, until stopped; an exception leaves the
	        // loop through the outer catch after the finally block has closed the connection.
	        while (!stopped) {
	        	try {
	        		showStatus("Connecting..");
	        		
					Log.write("Locked link: " + urlString);
				    
				    connection = (HttpConnection) Connector.open(urlString, Connector.READ_WRITE);
	
				    connection.setRequestMethod(HttpConnection.GET);
	
				    connection.setRequestProperty("Connection", "Keep-Alive");
				    connection.setRequestProperty("Accept", "text/html, text/plain");
				    connection.setRequestProperty("User-Agent", "PHP/class http 0.1");
				    
				    showStatus("Opening..");
				    
				    inputStream = connection.openInputStream();
				    
				    showStatus("Getting..");
	        		
				    if (headerIsRead == false) {
				        readHeader(inputStream, header);
				        showStatus("Got header");
			            if (!parseHeader(header.toString())) {
			            	throw new Exception("stream service unavailable");
			            }
			            headerIsRead = true;
			            showStatus("Buffering..");
				    }
	                bufferStream(inputStream);
				}
	            finally {
	            	if (inputStream != null) {
	            		inputStream.close();
	            	}
		            if (connection != null) {
					    connection.close();
	            	}
	            	
            		showStatus("Stopped");
	            }
	        }
        }
        catch (Exception e) {
            error = true;
            reportError(e.getMessage());
        }
    }

    private void streamOverSocket(String urlString, String path) {
        SocketConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        StringBuffer header = new StringBuffer();
        
        try {
	        try {
	            showStatus("Connecting..");
	            // The third argument asks for timeout exceptions, so a stalled server can raise an
	            // error instead of blocking.
	            connection = (SocketConnection) Connector.open(urlString, Connector.READ_WRITE, true);
	            
	            // DELAY 0 sends the short request without waiting to batch it; LINGER 0 makes
	            // close() not wait for unsent data.
	            connection.setSocketOption(SocketConnection.DELAY,0);
	            connection.setSocketOption(SocketConnection.LINGER, 0);
	            connection.setSocketOption(SocketConnection.KEEPALIVE, 1);

	            showStatus("Opening..");
	            inputStream = connection.openInputStream();
	            outputStream = connection.openOutputStream();
	            
	    		String query = "GET " + path + " HTTP/1.1\r\nHost: " + urlString.substring("socket://".length()) + "\r\n\r\n";
	            
	            outputStream.write(query.getBytes());
	            outputStream.flush();
	            
	            showStatus("Getting..");
	            readHeader(inputStream, header);
	            showStatus("Got header");
	            if (!parseHeader(header.toString()))  throw new Exception("stream service unavailable");
	            bufferStream(inputStream);
	        }
            finally {
            	if (inputStream != null) {
	        		inputStream.close();
            	}
	            if (outputStream != null) {
	            	outputStream.close();
	            }
	            if (connection != null) {
		            connection.close();
	            }
		        showStatus("Stopped");
            }
        }
        catch (Exception e) {
            error = true;
            
            // Some failures carry no message, so a generic one is reported instead.
            if (e.getMessage() == null || e.getMessage().equals("")) reportError("Error while connecting server");
            else reportError(e.getMessage());
        }
    }
    
    private static boolean isProtocolSupported(String protocol) {
		// A null content type asks for the protocols of every content type; matching below ignores
		// case.
		String[] supportedProtocols = Manager.getSupportedProtocols(null);
		
        for (int i = 0; i < supportedProtocols.length; i++) {
            if (protocol.toLowerCase().equals(supportedProtocols[i].toLowerCase())) {
            	return true;
            }
        }
		return false;
    }

    private void playRtsp(String url) throws Exception {
    	// rtsp is refused in locked mode, which only allows the proxied HTTP path.
    	if (lockMode == 1) throw new Exception("Cannot use rstp protocol in locked mode");
    	Log.write("ShoutCastGrabber.runDirectRtsp");
    	
    	// No bytes are buffered for rtsp: player type 1, the link and audio/3gp go into
    	// StreamBuffer's static settings, and the buffer is marked loaded at once.
    	StreamBuffer.setPlayerType((byte) 1);
    	StreamBuffer.setRtspLink(url);
    	StreamBuffer.setMimeType("audio/3gp");
    	buffer.setLoaded(true);
    }
    
    private void runDirectLink(String url) throws Exception {
    	Log.write("Direct link: " + url);
    	if (url.length() == 0) throw new Exception("Cannot play: no direct link");
    	
    	String completeLink;
        
        UrlParser urlParser = new UrlParser(url);
        String schema = urlParser.getProtocol();
        
        // getProtocol() is compared with the scheme including "://".
        if (schema.equals("rtsp://") == true) {
        	if (isProtocolSupported("rtsp")) {
        		playRtsp(url);
        	}
			else throw new Exception("Used ptotocol " + schema + " is not supported");
        }
        else {
	        // In locked mode the stream is fetched over HTTP through the proxy
	        boolean useSocket = true;
	        if (lockMode == 1) useSocket = false;
	        // The socket link carries only host and port, because streamOverSocket sends the path
	        // in its request line; the HTTP link keeps the path and is URL-encoded whole as the
	        // proxy's link parameter.
	        if (useSocket) completeLink = "socket://" + urlParser.getHost() + ":" + urlParser.getPort();
	        else completeLink = "http://" + urlParser.getHost() + ":" + urlParser.getPort() + urlParser.getPath();
	        Log.write("URL link: " + completeLink);
	        
	        if (useSocket) streamOverSocket(completeLink, urlParser.getPath());
            else {
	            streamOverHttp(proxyUrl + "u=webuser&link=" + UrlParser.URLencode(completeLink));
            }
        }
    }
    
    public void run() {
        Log.write("ShoutCastGrabber.run");
        Log.write("Locator " + locator);
        
        String urlString = null;
        
        try {
        	if (stopped) return;
        	// Login runs only when both credentials are given; the Live365Channel then supplies
        	// the real locator.
        	if (user != null && password != null) {
        		 showStatus("Login..");
        	
        		 // Any earlier channel is stopped first and waited for in 50 ms steps.
        		 if (channelThread != null) {
        		     if (live365Channel != null) {
        		     	live365Channel.stop();
        		     	try {
	        		     	while (!live365Channel.getStop()) {
	        		     		Thread.sleep(50);
	        		     	}
        		     	}
        		     	catch (Exception e) {}
        		     	
        		     	live365Channel = null;
        		     }
        		     
        		     channelThread = null;
        		}
				live365Channel = new Live365Channel(midlet, user, password, locator);
				channelThread = new Thread(live365Channel);
				channelThread.start();
				
				// Polls every 10 ms until the channel has a link; if stop() is called meanwhile,
				// run() returns without playing.
				while (!stopped && !live365Channel.isLink()) {
					Thread.sleep(10);
				}
					
				if (stopped) return;
				
				locator = live365Channel.getChannel();
				Log.write("Live365 channel link: " + locator);
		
			    channelThread = null;
			    live365Channel = null;
			}			
				
        	// A locator already holding an rtsp link is used as is; anything else is resolved by
        	// LinkAnalyzer, and an empty result is rejected by runDirectLink.
        	int pos = locator.indexOf("rtsp://");
            if (pos != -1) urlString = locator;
	        else {
	        	Log.write("Starting analyzer..");
	        	linkAnalyzer = new LinkAnalyzer(midlet, locator);
	        	urlString = linkAnalyzer.getDirectLink();
	        }
            
            runDirectLink(urlString);
        }
		catch (Exception e) {
			// Catches failures from login, link resolution and runDirectLink's own checks;
			// streaming errors are reported inside the stream methods.
			error = true;
			reportError(e.getMessage());
		}
    }
}
