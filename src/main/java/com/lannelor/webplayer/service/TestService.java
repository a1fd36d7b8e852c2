/*
 * Runs one network check on its own thread and reports the outcome as a readable message. The type
 * code given to the constructor picks the check. The constructor starts the thread at once, and
 * run passes the type to runTest. runTest calls one check, turns an empty return into a success
 * message and any other return into an error message, stores it in result and then calls the
 * midlet's showTest. The inherited stopped flag is shared with stop(), which another thread can
 * call to end a download or playback early.
 */
package com.lannelor.webplayer.service;

import com.lannelor.webplayer.WebPlayerMidlet;
import com.lannelor.webplayer.common.CommonThread;
import com.lannelor.webplayer.common.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class TestService extends CommonThread {
	private int testType;
	/**
	 * Written by the test thread in testLockedMode and read by stop() from another thread, which
	 * is why stop copies it to a local before the null check.
	 */
	private Player player;
	/**
	 * Set only by testConnectionSpeed and read by runTest for type 3; stays 0.0 unless a download
	 * finishes without being stopped.
	 */
	private double speed;
	/**
	 * Stays empty for a type outside 0 to 3; otherwise holds the message runTest sets before
	 * calling showTest.
	 */
	private String result;
	
	public TestService(WebPlayerMidlet m, int testType) {
		super(m);
		this.testType = testType;
		result = "";
		// The fields are assigned before the thread starts, so run sees testType and the empty
		// result.
		new Thread(this).start();
	}

	public final String getErrorPrefix() {
		return "Test Service Error: ";
	}
	
	/**
	 * Closing the player also ends the wait in testLockedMode, which loops only while stopped is
	 * false and the player is STARTED. The test's own thread drops the reference.
	 */
	public void stop() {
		stopped = true;
		Player p = player;
		if (p != null) {
			p.close();
		}
	}

	public String getResult() {
		return result;
	}

	/**
	 * Returns an empty string when the socket opens, the request is written and one read of up to
	 * 512 bytes returns. Otherwise it returns the message of whatever exception was thrown,
	 * including one thrown while closing.
	 */
	private static String testSocketConnection(String link) {
		Log.write("Testing url: " + link);
		SocketConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		byte[] buffer = new byte[512];
		try {
			try {
				conn = (SocketConnection) Connector.open(link);
				// Turns off send delay and linger for this socket before any data is written.
				conn.setSocketOption(SocketConnection.DELAY, 0);
				conn.setSocketOption(SocketConnection.LINGER, 0);
				out = conn.openOutputStream();
				out.write(("GET / HTTP/1.1\n" + " icy-metadata:1\r\n\r\n").getBytes());
				out.flush();
				in = conn.openInputStream();
				// Only one read is done and the bytes are not examined, so any reply counts as
				// success.
				in.read(buffer);
			} finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (conn != null) {
					conn.close();
				}
			}
		} catch (Exception e) {
			return e.getMessage(); 
		}
		return "";
	}
	
	/**
	 * Downloads the whole test file into memory, then plays it from that buffer and waits until
	 * playback leaves the STARTED state or stop() is called. The outer loop body runs at most
	 * once, because it sets stopped on the way out and an exception returns at once.
	 */
	private String testLockedMode() {
		Log.write("Testing locked mode..");
		HttpConnection con = null;
		InputStream in = null;
		byte[] buf = new byte[1024];
		while (!stopped) {
			try {
				try {
					con = (HttpConnection) Connector.open("http://webplayer.example/broadcast/test.mp3", Connector.READ);
					con.setRequestMethod(HttpConnection.GET); 
					con.setRequestProperty("Connection", "Keep-Alive");
					con.setRequestProperty("User-Agent", "PHP/class http 0.1");
					in = con.openInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
					int size;
					while (!stopped && (size = in.read(buf)) != -1) {
						baos.write(buf, 0, size);
						// Pauses 3 ms after each chunk of up to 1024 bytes; stopped is checked
						// before each read, so stop() can end the download between chunks.
						Thread.sleep(3);
					}
					if (!stopped) {
						player = Manager.createPlayer(new ByteArrayInputStream(baos.toByteArray()), "audio/mpeg");
						player.realize();
						player.prefetch();
						player.start();
						while (!stopped && player.getState() == Player.STARTED) {}
					}
					// Ends the outer loop after one pass and also leaves the service marked
					// stopped.
					stopped = true;
				} finally {
					if (in != null) {
						in.close();
					}
					if (con != null) {
						con.close();
					}
					// The player is closed and dropped on every exit, so a later stop() finds no
					// player.
					if (player != null) {
						player.close();
						player = null;
					}
				}
			} catch (Exception e) {
				return e.getMessage();
			}
		}
		return "";
	}
	
	/**
	 * Times one full download of the test file and turns the elapsed time into speed. A stop
	 * during the download throws, so runTest reports an error with the message stopped rather than
	 * a speed.
	 */
	private String testConnectionSpeed() {
		Log.write("Testing network connection speed..");
		HttpConnection con = null;
		InputStream in = null;
		byte[] buf = new byte[1024];
		while (!stopped) {
			try {
				try {
					con = (HttpConnection) Connector.open("http://webplayer.example/broadcast/test.mp3", Connector.READ);
					con.setRequestMethod(HttpConnection.GET); 
					con.setRequestProperty("Connection", "Keep-Alive");
					con.setRequestProperty("User-Agent", "PHP/class http 0.1");
					in = con.openInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
					int size;
					// The timer starts after the stream is open, so connection setup is not
					// counted, but the 3 ms pause after each read is.
					long start = System.currentTimeMillis();
					while (!stopped && (size = in.read(buf)) != -1) {
						baos.write(buf, 0, size);
						Thread.sleep(3);
					}
					if (stopped) {
						throw new Exception("stopped");
					}
					// For example, 1500 ms gives 62608.0 / 1.5, about 41738.67, which runTest
					// truncates to 41738; 0 ms gives Infinity, which the int cast turns into
					// Integer.MAX_VALUE.
					long finish = System.currentTimeMillis();
					// Divides by the elapsed time in seconds.
					speed = 62608.0 / ((finish - start) / 1000.0);
					stopped = true;
				} finally {
					if (in != null) {
						in.close();
					}
					if (con != null) {
						con.close();
					}
				}
			} catch (Exception e) {
				return e.getMessage();
			}
		}
		return "";
	}
	
	/**
	 * Types 0 and 2 read their socket address from an application property and fall back to a
	 * built-in address when it is absent. Any other type leaves result unchanged but still calls
	 * showTest.
	 */
	private void runTest(int type) {
		Log.write("TestService.runTest: " + type);
		String res = null;
		if (type == 0) {
			String link = midlet.getAppProperty("Test-Socket-Url");
			res = testSocketConnection(link != null ? link : "socket://203.0.113.10:8000");
			if ("".equals(res)) {
				result = "Testing direct socket connection is successful";
			} else {
				result = "Error in testing direct socket connection: " + res;
			}
		} else if (type == 1) {
			res = testLockedMode();
			if ("".equals(res)) {
				result = "Testing locked mode is successful";
			} else {
				result = "Error in testing locked mode: " + res;
			}
		} else if (type == 2) {
			String rtsp = midlet.getAppProperty("Test-Rtsp-Url");
			res = testSocketConnection(rtsp != null ? rtsp : "socket://digital1.streamguys.net:554");
			if ("".equals(res)) {
				result = "Testing RTSP connection is successful";
			} else {
				result = "Error in testing RTSP connection: " + res;
			}			
		} else if (type == 3) {
			res = testConnectionSpeed();
			if ("".equals(res)) {
				result = "Network speed is about: " + (int) speed + " bits/sec";
			} else {
				result = "Error in testing network speed: " + res;
			}
		}
		// result is assigned before this call, so getResult already holds the outcome when
		// showTest runs.
		if (midlet != null) {
			midlet.showTest();
		}
	}
	
	public void run() {
		// If stop() runs before this thread does, the test is skipped and showTest is never
		// called.
		if (!stopped) {
			runTest(testType);
		}
	}

}
