package com.lannelor.webplayer.common;

import com.lannelor.webplayer.WebPlayerMidlet;

import javax.microedition.lcdui.Display;

/**
 * CommonThread
 * 
 */
public abstract class CommonThread implements Runnable {

    public WebPlayerMidlet midlet; // Main MIDlet

    /**
     * Polled by loops in subclasses. Once set, it is never cleared here.
     */
    public boolean stopped; // stopped flag

    public boolean error;

    public Display display; // Display reference

    
    
    /**
     * Constructor
     * 
     * @param midlet
     *            Main MIDlet
     */
    public CommonThread(WebPlayerMidlet midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
    }

    public boolean getStop() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }

    public boolean getError() {
        return error;
    }

    public String getErrorPrefix() {
        return "";
    }

    /**
     * Stop thread on error
     * 
     * @param str
     *            error string
     */
    public final void reportError(String str) {
        // Stops before reporting, so a subclass override of stop() releases its resources first.
        if (!stopped) {
            stop();
        }
        str = getErrorPrefix() + str;
        if (midlet != null) {
            // The midlet gets this thread along with the prefixed text.
            midlet.showMessage(str, true, this);
        } else {
            Log.write(str);
        }
    }

    /**
     * Abstract method. MUST be overwrite..
     */
    public abstract void run();
}
