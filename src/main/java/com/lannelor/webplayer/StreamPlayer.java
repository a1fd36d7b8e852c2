/*
 * Plays a network audio stream with the device's media API, either from chunks buffered in a
 * StreamBuffer or straight from an RTSP link, on its own thread that the constructor starts. run
 * waits for the buffer and checks the MIME type. For buffered streams it then hands control to the
 * prepare and play methods, and END_OF_MEDIA events arriving in playerUpdate keep that chain
 * going. Mode 0 reloads one player with the next chunk each time it ends, while mode 1 alternates
 * two players so one loads while the other plays. The shared stopped flag, set by stop() or by any
 * reportError call, makes every waiting loop and step return early.
 */
package com.lannelor.webplayer;

import com.lannelor.webplayer.common.CommonThread;
import com.lannelor.webplayer.common.Constants;
import com.lannelor.webplayer.common.Log;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * StreamPlayer
 * 
 */
public class StreamPlayer extends CommonThread implements
        javax.microedition.media.PlayerListener {

    // Stream Data Buffer
    private StreamBuffer streamBuffer;

    /**
     * Plays every chunk in mode 0 and also the RTSP link; in mode 1 it alternates with player2. It
     * becomes null when loadPlayer returns without data.
     */
    private Player player1;

    /**
     * Used only in mode 1: it is loaded while player1 plays and started when player1 reaches the
     * end of its media.
     */
    private Player player2;

    /**
     * 0 plays one player that is reloaded each time, 1 alternates two players. The mode decides
     * which player loads next on end of media and whether a prepare method also starts playback.
     */
    private int mode;

    /**
     * Last requested level, applied to each player as it is created; the constructor replaces the
     * default of 80.
     */
    private int volume = 80;

    public StreamPlayer(WebPlayerMidlet midlet, StreamBuffer streamBuffer,
            int mode, int volume) {
        super(midlet);
        this.streamBuffer = streamBuffer;
        this.mode = mode;
        this.volume = volume;
        // The thread starts only after all fields are set, so run sees the buffer, mode and volume
        // passed in.
        Thread t = new Thread(this);
        t.start();
    }

    /** {@inheritDoc} */
    public final String getErrorPrefix() {
        // reportError puts this in front of every message shown to the user.
        return "Stream Player Error: ";
    }

    /**
     * Report player status in the parent midlet.
     * 
     * @param str
     *            status string to report.
     */
    private void reportStatus(String str) {
        // Without a midlet, the status only reaches the debug log.
        if (midlet != null) {
            midlet.setPlayerStatus(str);
        } else {
            Log.write(str);
        }
    }

    /**
     * Set player sound volume level.
     * 
     * @param volume
     *            volume level to set. 0 <= <volume> <= 100
     */
    public void setVolume(int volume) {
        // Stored first so that players created later by loadPlayer or playRtsp start at this
        // level, then applied to whichever players exist now. A player without a VolumeControl
        // keeps its level.
        this.volume = volume;
        if (player1 != null) {
            Log.write("player1 volume: " + volume);
            VolumeControl vc = (VolumeControl) player1.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        }
        if (player2 != null) {
            Log.write("player2 volume: " + volume);
            VolumeControl vc = (VolumeControl) player2.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        }
    }

    /**
     * Implementation of PlayerListener method. Called every time a change in
     * state of the ongoing player occurs.
     * 
     * @param p
     *            Player that sent the event.
     * @param msg
     *            String notification of what happened.
     * @param e
     *            Instance of any other info needed to process the event.
     */
    public void playerUpdate(Player p, String msg, Object e) {
        Log.write("Update player");
        // Events are compared by reference with the PlayerListener constants and are only logged
        // here; END_OF_MEDIA below is the only event acted on.
        if (msg == PlayerListener.BUFFERING_STARTED) {
            Log.write("BUFFERING_STARTED");
        }
        if (msg == PlayerListener.BUFFERING_STOPPED) {
            Log.write("BUFFERING_STOPPED");
        }
        if (msg == PlayerListener.CLOSED) {
            Log.write("CLOSED");
        }
        if (msg == PlayerListener.DEVICE_AVAILABLE) {
            Log.write("DEVICE_AVAILABLE");
        }
        if (msg == PlayerListener.DEVICE_UNAVAILABLE) {
            Log.write("DEVICE_UNAVAILABLE");
        }
        if (msg == PlayerListener.DURATION_UPDATED) {
            Log.write("DURATION_UPDATED");
        }
        if (msg == PlayerListener.END_OF_MEDIA) {
            Log.write("END_OF_MEDIA");
        }
        if (msg == PlayerListener.ERROR) {
            Log.write("ERROR");
        }
        if (msg == PlayerListener.RECORD_ERROR) {
            Log.write("RECORD_ERROR");
        }
        if (msg == PlayerListener.RECORD_STOPPED) {
            Log.write("RECORD_STOPPED");
        }
        if (msg == PlayerListener.SIZE_CHANGED) {
            Log.write("SIZE_CHANGED");
        }
        if (msg == PlayerListener.STARTED) {
            Log.write("STARTED");
        }
        if (msg == PlayerListener.STOPPED) {
            Log.write("STOPPED");
        }
        if (msg == PlayerListener.STOPPED_AT_TIME) {
            Log.write("STOPPED_AT_TIME");
        }
        if (msg == PlayerListener.VOLUME_CHANGED) {
            Log.write("VOLUME_CHANGED");
        }
        try {
            // The end of a chunk drives the next step. In mode 1, when player1 ends, playPlayer2
            // starts the already prefetched player2 and then reloads player1 with the next chunk;
            // when player2 ends the roles swap. Any other mode reloads player1, and in mode 0 that
            // reload also plays it.
            if (msg == PlayerListener.END_OF_MEDIA) {
                Log.write("Finished playing");
                if (mode == 1) {
                    if (p == player1)
                        playPlayer2();
                    if (p == player2)
                        playPlayer1();
                } else {
                    preparePlayer1();
                }
            }
        } catch (Exception ex) {
            // Errors here go through reportError, which also stops and releases both players.
            reportError("Cannot update player: " + ex.getMessage());
        }
    }

    /**
     * Stop playing.
     */
    public void stop() {
        // Set before the players are released, so that a loadPlayer wait or a pending prepare or
        // play call sees it and returns instead of starting new playback. reportError reaches this
        // override too.
        stopped = true;
        try {
            if (player1 != null) {
                resetPlayer(player1);
            }
            if (player2 != null) {
                resetPlayer(player2);
            }
        } catch (Exception ex) {
            reportError("Cannot stop player: " + ex.getMessage());
        }
    }

    /**
     * Play player 1.
     */
    private void playPlayer1() {
        Log.write("StreamPlayer.playStream1");
        try {
            // Returns quietly when stopped, or when loadPlayer gave back null for lack of data.
            if (stopped) {
                return;
            }
            if (player1 == null) {
                return;
            }
            reportStatus("Playing..");
            Log.write("Playing player1..");

            // In mode 1 the next chunk loads into player2 while this one plays. That load can
            // block the calling thread until the buffer has data.
            player1.start();

            if (mode == 1) {
                preparePlayer2();
            }

        } catch (Exception ex) {
            reportError("cannot play player1: " + ex.getMessage());
        }
    }

    /**
     * Play player 2
     */
    private void playPlayer2() {
        Log.write("StreamPlayer.playStream2");
        try {
            if (stopped) {
                return;
            }
            if (player2 == null) {
                return;
            }
            reportStatus("Playing..");
            Log.write("Playing player2..");
            player2.start();
            // Mirrors playPlayer1: it starts this player, then in mode 1 refills player1 for the
            // next switch.
            if (mode == 1) {
                preparePlayer1();
            }
        } catch (Exception ex) {
            reportError("cannot play player2: " + ex.getMessage());
        }
    }

    /**
     * Load specified player with media data.
     * 
     * @param player
     *            player object to load with data
     * @return prepared player
     * @throws Exception
     */
    private Player loadPlayer(Player player) throws Exception {
        Log.write("StreamPlayer.getPlayer");
        // Polls every 100 ms until the buffer holds a chunk or stop() is called. This blocks
        // whichever thread called it, including a listener callback.
        while (!stopped && streamBuffer.isEmpty()) {
            // wait till data packet are loaded in streamBuffer
            Log.write("Sleeping..");
            Thread.sleep(100L);
        }
        // A null return leaves the caller's player field null, which the play methods treat as
        // nothing to play.
        if (stopped) {
            return null;
        }
        // The old player is detached before the reset, so its closing events no longer reach
        // playerUpdate and its resources are freed before a new one is made.
        if (player != null) {
            player.removePlayerListener(this);
            resetPlayer(player);
        }

        InputStream in = streamBuffer.get();

        // A null stream from the buffer is taken as the end of the stream and stops the whole
        // player.
        if (in == null) {
            stopped = true;
            return null;
        }

        in.available();

        Log.write("Loading media data..");

        // Uses the buffer's current MIME type, which isMimeTypeSupported may have replaced with an
        // alias the device supports.
        player = Manager.createPlayer(in, StreamBuffer.getMimeType());
        player.addPlayerListener(this);
        try {
            // Realize and then prefetch leave the player ready, so start() can begin at once. The
            // volume is set in between because controls can only be fetched once the player is
            // realized.
            player.realize();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }

            player.prefetch();
        } catch (Exception ex) {
            // A player that cannot be prepared is released with its data.
            player.close();
            in.close();
            throw ex;
        }
        in.close();
        System.gc();
        Log.write("Player is ready ");

        return player;
    }

    /**
     * Prepare next stream in mode and start playing.
     */
    private void preparePlayer2() {
        // Loads the next chunk into player2, replacing the old one. Mode 0 also plays it at once,
        // while in mode 1 playback waits for player1's END_OF_MEDIA.
        Log.write("StreamPlayer.preparePlayer2");
        try {
            if (stopped) {
                return;
            }
            player2 = loadPlayer(player2);
            if (mode == 0) {
                playPlayer2();
            }
        } catch (Exception ex) {
            reportError("cannot prepare player2: " + ex.getMessage());
        }
    }

    /**
     * Check if the specified mime type is available in the JME MMAPI.
     * 
     * @param str
     *            mime type name
     * @return true on available mime type, or false otherwise
     */
    private static boolean isMimeTypeSupported(String str) {
        // getSupportedContentTypes(null) lists the types for every protocol. An exact,
        // case-insensitive match wins first.
        String[] types = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < types.length; i++) {
            if (str.equalsIgnoreCase(types[i])) {
                return true;
            }
        }

        // The second pass accepts aliases and, as a side effect, rewrites the shared StreamBuffer
        // type. Example: the stream declares audio/mpeg and the device lists audio/mp3 but not
        // audio/mpeg. The first pass fails, the audio/mp3 entry matches here, the buffer type
        // becomes audio/mp3, and every later player is created with it. Whichever alias appears
        // first in the device's list is chosen.
        for (int i = 0; i < types.length; i++) {
            if (types[i].equalsIgnoreCase(Constants.MEDIA_AAC)
                    && str.equalsIgnoreCase(Constants.MEDIA_AACP)) {
                StreamBuffer.setMimeType(Constants.MEDIA_AAC);
                return true;
            }
            if (types[i].equalsIgnoreCase(Constants.MEDIA_MP3)
                    && str.equalsIgnoreCase(Constants.MEDIA_MPEG)) {
                StreamBuffer.setMimeType(Constants.MEDIA_MP3);
                return true;
            }
            if (types[i].equalsIgnoreCase(Constants.MEDIA_MPEG3)
                    && str.equalsIgnoreCase(Constants.MEDIA_MPEG)) {
                StreamBuffer.setMimeType(Constants.MEDIA_MPEG3);
                return true;
            }
        }

        return false;
    }

    /**
     * Prepare player 1 and start playing if in mode.
     */
    private void preparePlayer1() {
        Log.write("StreamPlayer.preparePlayer1");
        try {
            if (stopped) {
                return;
            }
            // Works like preparePlayer2 but for player1: mode 0 plays it straight after loading,
            // while mode 1 leaves it prefetched for the next switch.
            player1 = loadPlayer(player1);
            if (mode == 0)
                playPlayer1();
        } catch (Exception ex) {
            reportError("cannot prepare player1: " + ex.getMessage());
        }
    }

    /**
     * Reset the specified player
     * 
     * @param player
     */
    private void resetPlayer(Player player) {
        try {
            if (player != null) {
                // Each check rereads the state, so one call walks a started player down step by
                // step: stop leaves it prefetched, deallocate leaves it realized, and close then
                // releases it.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                if (player.getState() == Player.REALIZED
                        || (player.getState() == Player.UNREALIZED)) {
                    player.close();
                }
                // The free-memory readings around System.gc only go to the debug log.
                Log.write("Clearing player resourses..");
                Runtime rt = Runtime.getRuntime();
                long nFreeMemory = rt.freeMemory();
                Log.write("Free memory(before) - " + nFreeMemory);
                System.gc();
                rt = Runtime.getRuntime();
                nFreeMemory = rt.freeMemory();
                Log.write("Free memory(after) - " + nFreeMemory);
            }
        } catch (Exception ex) {
            // A failed reset is reported through reportError, which stops playback.
            System.gc();
            reportError("cannot reset player: " + ex.getMessage());
        }
    }

    /**
     * Prepare and play player with specified RTP/RTSP link.
     * 
     * @param url
     *            direct RTSP link
     */
    private void playRtsp(String url) {
        Log.write("RTSP streaming..");
        try {
            if (stopped) {
                return;
            }
            // A missing link is reported as an error, which stops the player.
            if (url == null) {
                throw new Exception("no direct link");
            } else {
                // Only player1 is used for RTSP, and any earlier player1 is detached and released
                // first.
                if (player1 != null) {
                    player1.removePlayerListener(this);
                    resetPlayer(player1);
                }

                try {
                    player1 = Manager.createPlayer(url);
                    player1.addPlayerListener(this);

                    // There is no explicit prefetch because start() on a realized player
                    // prefetches by itself. The link is therefore opened and played directly,
                    // without any StreamBuffer data.
                    player1.realize();

                    VolumeControl vc = (VolumeControl) player1.getControl("VolumeControl");
                    if (vc != null) {
                        vc.setLevel(volume);
                    }

                    player1.start();

                } catch (Throwable e) {
                    throw e;
                }
            }
        } catch (Exception ex) {
            reportError("RTSP player error: " + ex.toString());
        }
    }

    /**
     * Implementation of the Runnable interface for the Player thread. Waits
     * once any prefetched data is ready in the StreamBuffer, then starts
     * playing it.
     */
    public void run() {
        Log.write("StreamPlayer.run");
        reportStatus("Buffering..");
        // Player type 1 streams from an RTSP link and skips waiting for buffered data. The grabber
        // sets it, with loaded, once it knows the link; other types also wait for a non-empty buffer.
        if (StreamBuffer.getPlayerType() != 1) {
            // Buffered streams need loaded to be set and at least one chunk present. stop() ends
            // the wait early, and an interrupted sleep is ignored.
            while (!stopped && (!streamBuffer.isLoaded() || (StreamBuffer.getPlayerType() != 1 && streamBuffer.isEmpty()))) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            }
        }
        try {
            if (!stopped) {
                Log.write("Player started");
                // The type check may swap the buffer's MIME type for a supported alias before any
                // player is created.
                if (isMimeTypeSupported(StreamBuffer.getMimeType())) {
                    reportStatus("Started");
                    // For buffered type 0 in mode 0, preparePlayer1 loads and starts player1 by
                    // itself. In mode 1 it only loads it, so playPlayer1 is called here to start
                    // it and to begin loading player2.
                    if (StreamBuffer.getPlayerType() == 0) {
                        preparePlayer1();
                        if (mode == 1) {
                            playPlayer1();
                        }
                    }
                    if (StreamBuffer.getPlayerType() == 1) {
                        String link = StreamBuffer.getRtspLink();
                        playRtsp(link);
                    }
                } else {
                    // An unsupported type ends up in reportError, which stops the thread and shows
                    // this message.
                    throw new Exception("type " + StreamBuffer.getMimeType()
                            + " is not supported!");
                }
            }
        } catch (Exception ex) {
            reportError(ex.getMessage());
        }
    }
}
