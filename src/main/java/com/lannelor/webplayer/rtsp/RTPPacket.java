/*
 * Stores the header fields and payload of one parsed RTP packet through setters; only the payload
 * can be read back, and toString formats the fields for logging.
 */
package com.lannelor.webplayer.rtsp;

/**
 * One RTP packet: the header fields and the payload that follows the 12-byte header.
 */
public class RTPPacket {
	private short sequenceNumber;
	private int timeStamp;
	private long ssrc;
	private byte payloadType;
	private byte[] data;
	
	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	public void setTimeStamp(int timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	public void setSSRC(long ssrc) {
		this.ssrc = ssrc;
	}
	
	public void setPayloadType(byte payloadType) {
		this.payloadType = payloadType;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public String toString() {
		// The mask prints the sequence number unsigned, so (short) -1 appears as 65535.
		return "RTP packet #" + (sequenceNumber & 0xffff) + " type " + payloadType + " time " + timeStamp + " SSRC " + ssrc;
	}
}
