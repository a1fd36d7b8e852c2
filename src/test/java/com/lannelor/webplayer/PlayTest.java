/*
 * Plays stations end to end against the test servers STATION and STUB from Harness and reads the
 * midlet's labels, its log and its private player objects. setUp leaves each test in Debug run
 * mode with the first player, memory and phone-mode choices, and settings() switches modes in the
 * middle of a test. playsTheStation is the shared check. It waits for the status label, compares
 * the station labels, then waits until the log shows a finished player and a second "Player is
 * ready", so the handover to a following player is exercised. Reflection reaches the active media
 * player for volume and state checks.
 */
package com.lannelor.webplayer;

import static com.lannelor.webplayer.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lannelor.webplayer.common.Log;
import com.lannelor.webplayer.util.Contents;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.Test;

/** Playing: station server, grabber, buffer, player, locked mode and RTSP links. */
public class PlayTest {
    private WebPlayerMidlet m;

    @Before
    public void setUp() throws Exception {
        m = start();
        settings(0, 0, 0, "");
    }

    /** Settings > Set with player mode, memory mode, Debug run mode and phone mode. */
    private void settings(int playerMode, int memoryMode, int appMode, String rebroadcast) {
        menu(2);
        m.get_grpPlayers().setSelectedIndex(playerMode, true);
        m.get_grpMemory().setSelectedIndex(memoryMode, true);
        // Always the Debug run mode, so Log.read() holds the messages that the play checks search
        // for.
        m.get_grpRunMode().setSelectedIndex(1, true);
        m.get_grpAppMode().setSelectedIndex(appMode, true);
        m.get_txtRebroadcastingUrl().setString(rebroadcast);
        command(m.get_comOkSettings(), m.get_frmSettings());
    }

    private void play(String name, String link) throws Exception {
        menu(1);
        // An existing entry is reused by name, so a null link works only for stations already in
        // the list, such as the defaults or a loaded list.
        if (indexOf(m.get_lstRadioList(), name) == -1) {
            addRadio(name, link);
        }
        selectRadio(name);
        command(m.get_comPlayRadio(), m.get_lstRadioList());
    }

    /** Plays and checks the labels, then waits until END_OF_MEDIA has chained a next player. */
    private void playsTheStation(String name, String link) throws Exception {
        play(name, link);
        waitForText(m.get_strStatus(), "Playing..");
        assertEquals(name, text(m.get_strRadio()));
        // For every link used here, direct or playlist, the URL label shows only the server root
        // and a slash, not the link that was entered.
        assertEquals(STATION + "/", text(m.get_strUrl()));
        assertEquals("128", text(m.get_strBitRate()));
        assertEquals("audio/mpeg", text(m.get_strMimeType()));
        waitFor("a chained player", new Callable<Boolean>() {
            public Boolean call() {
                String log = Log.read();
                // Two different positions of "Player is ready" mean at least two players became
                // ready.
                return log.indexOf("Finished playing") != -1
                        && log.indexOf("Player is ready") != log.lastIndexOf("Player is ready");
            }
        });
        assertEquals("Playing..", text(m.get_strStatus()));
    }

    @Test
    public void playsADirectLinkWithOnePlayerAndStops() throws Exception {
        playsTheStation("Direct", STATION + "/radio.mp3");
        command(m.get_comStop(), m.get_frmPlayer());
        assertEquals("unknown", text(m.get_strRadio()));
        assertEquals("unknown", text(m.get_strUrl()));
        assertEquals("unknown", text(m.get_strBitRate()));
        assertEquals("unknown", text(m.get_strMimeType()));
        String log = Log.read();
        // The log is the failure message, so a failing check prints it.
        assertTrue(log, log.indexOf("Stopping player..") != -1 && log.indexOf("Stopping grabber..") != -1);
        assertTrue(log, log.indexOf("Clearing buffer...") != -1);
        // After Stop the log must stop growing: two reads a second apart must match, which catches
        // a thread left running.
        Thread.sleep(1000);
        log = Log.read();
        Thread.sleep(1000);
        assertEquals(log, Log.read());
    }

    @Test
    public void playsPlaylistsWithTwoPlayersAndMemoryModeOff() throws Exception {
        // Second choice in both the player and the memory groups, which the test name calls two
        // players with memory mode off.
        settings(1, 1, 0, "");
        playsTheStation("Playlist PLS", STATION + "/radio.pls");
        playsTheStation("Playlist M3U", STATION + "/radio.m3u");
    }

    @Test
    public void playsThroughTheRebroadcasterInLockedMode() throws Exception {
        settings(0, 0, 1, STUB + "/relay");
        playsTheStation("Locked", STATION + "/radio.mp3");
        // Only the start of the locked link is matched: a user name, then the station link
        // URL-encoded as a query value, whose port varies.
        assertTrue(Log.read().indexOf("Locked link: " + STUB + "/relay?u=webuser&link=http%3A%2F%2F127.0.0.1%3A") != -1);
    }

    @Test
    public void nextAndPreviousWrapAroundTheList() throws Exception {
        // Option 0 replaces the list with list 7's three stations. Starting at the last name lets
        // Next wrap to the first, and Previous wrap back and then step to the second-to-last.
        loadList("7", 0);
        String[] names = Contents.listRadio();
        play(names[names.length - 1], null);
        waitForText(m.get_strStatus(), "Playing..");
        command(m.get_comNext(), m.get_frmPlayer());
        assertEquals(names[0], text(m.get_strRadio()));
        waitForText(m.get_strStatus(), "Playing..");
        command(m.get_comPrevious(), m.get_frmPlayer());
        assertEquals(names[names.length - 1], text(m.get_strRadio()));
        waitForText(m.get_strStatus(), "Playing..");
        command(m.get_comPrevious(), m.get_frmPlayer());
        assertEquals(names[names.length - 2], text(m.get_strRadio()));
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class, not inherited ones.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private int playerVolume() throws Exception {
        // The midlet's player field holds an object whose player1 is the media player in use.
        Object player = field(field(m, "player"), "player1");
        return ((VolumeControl) ((javax.microedition.media.Player) player).getControl("VolumeControl")).getLevel();
    }

    @Test
    public void anEmptyListHasNothingToPlay() throws Exception {
        menu(1);
        javax.microedition.lcdui.List list = m.get_lstRadioList();
        // Deletes from the top, confirming each, until the list is empty.
        while (list.size() > 0) {
            list.setSelectedIndex(0, true);
            command(m.get_comDeleteRadio(), list);
            command(m.get_comOkDel(), m.get_frmDeleteRadio());
        }
        // With nothing to select, Play leaves the list on screen; only Next on the player form
        // raises the alert.
        command(m.get_comPlayRadio(), list);
        assertSame(list, current());
        command(m.get_comNext(), m.get_frmPlayer());
        assertEquals("Cannot play: no selected radio", alert());
    }

    @Test
    public void volumeStepsAreSavedAndApplied() throws Exception {
        playsTheStation("Direct", STATION + "/radio.mp3");
        // Steps are 10: 80 down to 70, four ups give 110 capped at 100, and eleven downs from 100
        // stop at 0.
        assertEquals(80, playerVolume());
        command(m.get_comVolDown(), m.get_frmPlayer());
        assertEquals(70, playerVolume());
        for (int i = 0; i < 4; i++) {
            command(m.get_comVolUp(), m.get_frmPlayer());
        }
        assertEquals(100, playerVolume());
        // Each step is saved in the volume level option as well as applied.
        assertEquals("100", Contents.getOption("volume level"));
        for (int i = 0; i < 11; i++) {
            command(m.get_comVolDown(), m.get_frmPlayer());
        }
        assertEquals("0", Contents.getOption("volume level"));
        // The saved level must carry over to the next chained player, so the test waits for
        // player1 to change and reads that one.
        final Object before = field(field(m, "player"), "player1");
        waitFor("the next player", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return field(field(m, "player"), "player1") != before;
            }
        });
        assertEquals(0, playerVolume());
    }

    @Test
    public void reportsStationsThatCannotPlay() throws Exception {
        // menu(0) opens the player form with no station chosen.
        menu(0);
        command(m.get_comPlay(), m.get_frmPlayer());
        assertEquals("Cannot play: no selected radio", alert());

        play("No Link", "x");
        assertEquals("Cannot play: no radio link", alert());

        // Port 1 on loopback gets no connection, so the grabber reports an error and the labels go
        // back to unknown.
        play("Closed", "http://127.0.0.1:1/radio.mp3");
        assertTrue(alert().startsWith("ShoutCast Grabber Error: "));
        waitForText(m.get_strRadio(), "unknown");

        play("Missing list", STATION + "/missing.pls");
        assertEquals("ShoutCast Grabber Error: playlist not found: 404", alert());

        play("Missing", STATION + "/missing.mp3");
        assertTrue(alert().startsWith("ShoutCast Grabber Error: "));
        waitForText(m.get_strRadio(), "unknown");
    }

    @Test
    public void playsRtspLinksOnlyWhenUnlockedAndHttpAfterThem() throws Exception {
        // The default RTSP station is played by name; the test polls player1 until it reaches
        // STARTED.
        play("Rtsp 3G Test", null);
        waitForText(m.get_strStatus(), "Started");
        Object player = field(field(m, "player"), "player1");
        waitFor("the RTSP player", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object p = field(field(m, "player"), "player1");
                return p != null && ((javax.microedition.media.Player) p).getState() == javax.microedition.media.Player.STARTED;
            }
        });
        // The RTSP link that StreamBuffer took from the station.
        assertEquals("rtsp://stream.example/live.sdp", StreamBuffer.getRtspLink());

        // HTTP playback must still work after an RTSP station in the same session.
        playsTheStation("Direct", STATION + "/radio.mp3");

        // In locked mode the same RTSP station is refused before playing.
        settings(0, 0, 1, STUB + "/relay");
        play("Rtsp 3G Test", null);
        assertEquals("ShoutCast Grabber Error: Cannot use rstp protocol in locked mode", alert());
    }
}
