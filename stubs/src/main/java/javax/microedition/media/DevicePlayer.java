/*
 * Stand-in for the phone's media device: a player that reads its stream when prefetched and,
 * once started, "plays" it on its own thread at 128 kbit/s without sound output. A player made
 * from a locator plays until it is stopped.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

class DevicePlayer implements Player, VolumeControl, Runnable {
    private static final int BYTES_PER_MS = 16;

    private InputStream stream;
    private int length = -1;
    private volatile int state = UNREALIZED;
    private int level = 100;
    private Thread playing;
    private Vector listeners = new Vector();

    DevicePlayer(InputStream stream) {
        this.stream = stream;
    }

    private void fire(String event, Object data) {
        Vector copy = (Vector) listeners.clone();
        for (int i = 0; i < copy.size(); i++) {
            ((PlayerListener) copy.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    /**
     * Closed players throw MediaException here and from realize, prefetch and start, which all
     * pass through this check; JSR-135 players throw IllegalStateException once closed.
     */
    private void checkOpen() throws MediaException {
        if (state == CLOSED) {
            throw new MediaException("player is closed");
        }
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            if (stream != null && length < 0) {
                try {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = stream.read(buf)) != -1) {
                        data.write(buf, 0, n);
                    }
                    length = data.size();
                } catch (IOException e) {
                    throw new MediaException("cannot read media: " + e.getMessage());
                }
            }
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state != PREFETCHED) {
                return;
            }
            state = STARTED;
            playing = new Thread(this);
        }
        playing.start();
    }

    public void run() {
        // Events carry null data here, while JSR-135 passes the media time as a Long with started,
        // stopped and end-of-media events.
        fire(PlayerListener.STARTED, null);
        try {
            if (length >= 0) {
                Thread.sleep(length / BYTES_PER_MS);
            } else {
                while (true) {
                    Thread.sleep(1000);
                }
            }
        } catch (InterruptedException e) {
            return;
        }
        synchronized (this) {
            if (playing != Thread.currentThread() || state != STARTED) {
                return;
            }
            state = PREFETCHED;
            playing = null;
        }
        fire(PlayerListener.END_OF_MEDIA, null);
    }

    public void stop() {
        synchronized (this) {
            if (state != STARTED) {
                return;
            }
            state = PREFETCHED;
            playing.interrupt();
            playing = null;
        }
        fire(PlayerListener.STOPPED, null);
    }

    public void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state == CLOSED) {
            return;
        }
        stop();
        state = CLOSED;
        fire(PlayerListener.CLOSED, null);
        listeners.removeAllElements();
    }

    public int getState() {
        return state;
    }

    public void addPlayerListener(PlayerListener playerListener) {
        listeners.addElement(playerListener);
    }

    public void removePlayerListener(PlayerListener playerListener) {
        listeners.removeElement(playerListener);
    }

    /**
     * This answers in any state for any name ending in VolumeControl; JSR-135 throws
     * IllegalStateException while unrealized or closed.
     */
    public Control getControl(String controlType) {
        return controlType.endsWith("VolumeControl") ? this : null;
    }

    /**
     * No volumeChanged event is sent here, unlike JSR-135.
     */
    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public int getLevel() {
        return level;
    }
}
