package com.lannelor.webplayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A <code>SequenceInputStream</code> represents
 * the logical concatenation of other input
 * streams. It starts out with an ordered
 * collection of input streams and reads from
 * the first one until end of file is reached,
 * whereupon it reads from the second one,
 * and so on, until end of file is reached
 * on the last of the contained input streams.
 *
 */
public class SequenceInputStream extends InputStream {
    public Enumeration streams;
    public InputStream currentStream;
    
    /**
     * Initializes a newly created
     * <code>SequenceInputStream</code>
     * by remembering the argument, which
     * must be an <code>Enumeration</code>  
     * that produces objects whose run-time
     * type is <code>InputStream</code>.
     * The input streams that are
     * produced by the enumeration will be
     * read, in order, to provide the bytes
     * to be read from this
     * <code>SequenceInputStream</code>.
     *
     * @param	e   an enumeration of input streams.
     */
    public SequenceInputStream(Enumeration e) {
	streams = e;
   	try {
		nextStream();
	} catch (IOException ex) {
		// This should never happen
		throw new Error("panic");
	}
    }
    
    /**
     * Initializes a newly
     * created <code>SequenceInputStream</code>
     * by remembering the two arguments,
     * which will be read in order,
     * first <code>s1</code> and then
     * <code>s2</code>, to provide the
     * bytes to be read from this
     * <code>SequenceInputStream</code>.
     *
     * @param	s1   the first input stream to read.
     * @param	s2   the second input stream to read.
     */
    public SequenceInputStream(InputStream s1, InputStream s2) {
	Vector v = new Vector(2);

	v.addElement(s1);
	v.addElement(s2);
	streams = v.elements();
   	try {
		this.nextStream();
	} catch (IOException ex) {
		// This should never happen
		throw new Error("panic");
	}
    }
    public final void nextStream()	throws IOException {
		if (currentStream != null) currentStream.close();

		currentStream = streams.hasMoreElements() ? 
			(InputStream)streams.nextElement() : null;
    }

    
    public int read() throws IOException {
    	int c;

	if (currentStream == null) return -1;
	c = currentStream.read();
	if (c == -1) {
		this.nextStream();
		return this.read();
	}
	return c;
    }
   
	/**
     	* Reads from the current input stream.
     	* If at end of file, read from the next stream.
     	* Only if all the streams are at EOF, return -1. 
     	*
     	* @return     the number of bytes read, or <code>-1</code> if the end of the
     	*             stream is reached.
     	* @exception IOException  if an I/O error occurs. 
	*/
    public	int	read(byte[] b, int off, int len)
		throws IOException {
		int c;

		if (currentStream == null) return -1;
		c = currentStream.read(b, off, len);
		if (c == -1) {
			this.nextStream();
			return this.read(b, off, len);
		}
		return c;
    }

    /**
     * closes the current stream and
     * any other streams that are
     * contained in this object.
     * 	
     * @exception IOException if an I/O errors occurs while closing
     *		the streams.
     */
   
    public void close() throws IOException {
	do {
		this.nextStream();
	} while (currentStream != null);
    }
}
