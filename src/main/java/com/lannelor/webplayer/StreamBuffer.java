/*
 * Holds audio chunks between the grabber thread, which adds them with put(), and a reader that
 * takes all of them at once with get() as one concatenated stream. Chunks are
 * ByteArrayInputStreams in a Vector guarded by synchronized(this), and get() swaps in a fresh
 * Vector so put() can go on while the old chunks are read. Static fields carry settings shared by
 * every instance: mime type, player type, rtsp link, logon and the ready flag.
 */
package com.lannelor.webplayer;

import com.lannelor.webplayer.common.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class StreamBuffer {
	/**
	 * Maximum number of chunks; isFull() reports full one below this.
	 */
	private int capacity = 10;
	private int mode = 0;
	
	private Vector chunks;
	
	private int bufferedBytes;
	
	private static String mimeType = "audio/mpeg";
	private static byte playerType = 0;
	private static String rtspLink;
	/**
	 * Set by the grabber from its fourth round of reads, or at once for an rtsp link.
	 */
	private boolean loaded;
	
	public static Object lock = new Object();
	
	private static boolean logon = false;
	private static boolean ready = false;
    
	private WebPlayerMidlet midlet;

    public StreamBuffer(WebPlayerMidlet midlet, int capacity) {
        this.capacity = capacity;
        this.midlet = midlet;
        chunks = new Vector(capacity);
        // ready and playerType are static, so creating a buffer resets them for all instances.
        ready = true;
        playerType = 0;
    }
    
    private void notifyError(String errorMessage) {
        // Show an alert with the error
        midlet.showMessage(errorMessage, true, this);
    }    
    

    public static void setMimeType(String mime) {
    	mimeType = mime;
    	Log.write("Current mime type: " + mimeType);
    }

    public static String getMimeType() {
    	return mimeType;
    }
    
    public static void setPlayerType(byte type) {
    	playerType = type;
    	Log.write("Current player type: " + type);
    }
    
    public static byte getPlayerType() {
    	return playerType;
    }
    
    public static void setRtspLink(String link) {
    	rtspLink = link;
    	Log.write("Current rstp link: " + rtspLink);
    }

    public static String getRtspLink() {
    	return rtspLink;
    }
 
    public static void setLogon(boolean l) {
    	logon = l;
    }
    
    public static boolean getLogon() {
    	return logon;
    }
 
    public boolean isEmpty() {
        return chunks.isEmpty();
    }
    
    public boolean isLoaded() {
    	return loaded;
    }
    
    public boolean isReady() {
    	return ready;
    }
    
    public void setLoaded(boolean load) {
    	loaded = load;
    }

    public boolean isFull() {
        boolean fullStatus = false;

        Log.write("Size: " + chunks.size()); 
        
        // Only exact equality counts, e.g. capacity 10 is full at 9 chunks.
        if (chunks.size() == capacity - 1) fullStatus = true;
            
        return fullStatus;
    }
    
    public void put(ByteArrayOutputStream audioData) throws Exception {
   		Log.write("Putting " + Integer.toString(chunks.size()));
   		
        try {
        	// Reserves twice the chunk size, covering the held bytes and the copy made by
        	// toByteArray(). checkMemory returns true or throws, and any exception here is shown
        	// through notifyError instead of reaching the caller.
        	if (checkMemory(audioData.size() * 2) == false) return;
            ByteArrayInputStream audioStream = new ByteArrayInputStream(audioData.toByteArray());
            synchronized(this) {
	            chunks.addElement(audioStream);
	            bufferedBytes += audioData.size(); 
            }
        	audioData.close();
        }
        catch (Exception error) {
            notifyError("Cannot put data: " + error.getMessage());
        }
    }
    
    private boolean checkMemory(int newChunkSize) throws Exception {
    	boolean success = true;
    	
    	// Only mode 0 checks memory; one System.gc() is tried before giving up.
    	if (mode == 0) {
			Runtime runtime = Runtime.getRuntime();
			if (newChunkSize >= runtime.freeMemory()) {
				Log.write("Out of memory: available - " + runtime.freeMemory() + "; reserved package - " + newChunkSize);
				Log.write("Starting gc..");
				System.gc();
				Log.write("Now available: " + runtime.freeMemory());
				if (newChunkSize >= runtime.freeMemory()) throw new Exception("Out of memory: available - " + runtime.freeMemory() + "; reserved package - " + newChunkSize);
			}
    	}
    	
    	return success;
    }
    
    public InputStream get() throws Exception {
    	Vector vector = null;
    	
    	// Take all collected chunks
    	synchronized(this) {
	    	if (!chunks.isEmpty()) {
	    		// getting buffer data and clear the buffer
	        	ready = false;
	        	// Swapping the Vector under the lock hands over every chunk at once and leaves an
	        	// empty one for put().
	        	vector = chunks;
	        	chunks = new Vector(capacity);
	    		bufferedBytes = 0;
	        }
    	}

    	if (vector != null) {	
    		Log.write("Getting " + Integer.toString(vector.size()));
    		
   	        try {
	            // SequenceInputStream reads the chunks in order and closes each as it moves on;
	            // get() returns null when nothing was buffered.
	            SequenceInputStream audioData = new SequenceInputStream(vector.elements()); 
            	ready = true;
	            return audioData;
	    	}
	    	catch (Exception error) {
	            notifyError("Cannot get data: " + error.getMessage());
	      		return null;
	    	}
    	}
        
        return null;
    }
    
    public synchronized void clear() {
    	Log.write("Clearing buffer..." + Integer.toString(chunks.size()));
    	// Drops every pending chunk under the same lock that put() and get() use.
    	chunks.setSize(0);
		bufferedBytes = 0;
    }
}
