/*
 * Drives the midlet through its main menu with the Harness helpers and checks what each screen
 * shows and what outlives the midlet. Every test gets a fresh midlet from start(). Persistence
 * checks call exit() and then restart(), so any state read afterwards has to outlive the previous
 * midlet object. The menu indices passed to menu() follow the order asserted in
 * startShowsTheMainMenu: 0 Player, 1 Radio List, 2 Settings, 3 MIME Types, 4 Email Log, 5 Test
 * Service, 6 About.
 */
package com.lannelor.webplayer;

import static com.lannelor.webplayer.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lannelor.webplayer.common.Log;
import com.lannelor.webplayer.util.Contents;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Start, radio list, settings, MIME types, About and Exit. */
public class MidletTest {
    /**
     * Replaced by restart() inside a test, so lists and forms taken from the old midlet must be
     * fetched again afterwards.
     */
    private WebPlayerMidlet m;

    @Before
    public void setUp() throws Exception {
        m = start();
    }

    @Test
    public void startShowsTheMainMenu() {
        assertSame(m.get_lstEnterMenu(), current());
        // This order is what every menu(n) call in these tests indexes into.
        assertArrayEquals(new String[] {"Player", "Radio List", "Settings", "MIME Types", "Email Log",
            "Test Service", "About", "Exit"}, items(m.get_lstEnterMenu()));
    }

    @Test
    public void radioListEditsSurviveARestart() throws Exception {
        menu(1);
        List list = m.get_lstRadioList();
        assertSame(list, current());
        String[] names = items(list);
        // Sorted because only the set of default stations matters here, not the order the list
        // shows them in.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"AACP Test", "Deepinside", "HOT 108 JAMZ", "Hot Hits Atlanta",
            "Pressure Radio", "Radio Paradize", "Rtsp 3G Test", "SkyFM - Smooth Jazz"}, names);

        // An empty name is refused, and so is a name already in the list; only the third add grows
        // the list from 8 to 9.
        addRadio("", "http://a/");
        assertEquals("Cannot add empty field!", alert());
        addRadio("Deepinside", "http://a/");
        assertEquals("Radio name must be unigue!", alert());
        addRadio("Local", "http://127.0.0.1/a");
        assertEquals(9, list.size());

        // Edit opens the add form filled with the stored link. Renaming there and confirming
        // replaces Local instead of adding a second entry.
        selectRadio("Local");
        command(m.get_comEditRadio(), list);
        assertEquals("http://127.0.0.1/a", m.get_txtSource().getString());
        m.get_txtRadio().setString("Local 2");
        command(m.get_comOkAdd(), m.get_frmAddRadio());

        selectRadio("Pressure Radio");
        command(m.get_comDeleteRadio(), list);
        // Cancel must leave the station in place; the second delete is confirmed.
        command(m.get_comCancelDel(), m.get_frmDeleteRadio());
        command(m.get_comDeleteRadio(), list);
        command(m.get_comOkDel(), m.get_frmDeleteRadio());

        exit();
        m = restart();
        menu(1);
        list = m.get_lstRadioList();
        // 8 defaults, plus Local, minus Pressure Radio, with the rename adding nothing, gives 8.
        assertEquals(8, list.size());
        assertEquals(-1, indexOf(list, "Local"));
        assertEquals(-1, indexOf(list, "Pressure Radio"));
        selectRadio("Local 2");
        command(m.get_comEditRadio(), list);
        assertEquals("http://127.0.0.1/a", m.get_txtSource().getString());
    }

    @Test
    public void settingsAreCheckedSavedAndShownAgain() throws Exception {
        menu(2);
        // With buffer choice 2 the custom field is checked, and 2 is refused because the minimum
        // is 3.
        m.get_grpBuffer().setSelectedIndex(2, true);
        m.get_txtCustomBuffer().setString("2");
        command(m.get_comOkSettings(), m.get_frmSettings());
        assertEquals("Buffer size cannot be less than 3!", alert());

        menu(2);
        m.get_txtCustomBuffer().setString("");
        m.get_grpAppMode().setSelectedIndex(1, true);
        // Blank spaces count as an empty rebroadcasting field when app mode 1 is chosen.
        m.get_txtRebroadcastingUrl().setString("  ");
        command(m.get_comOkSettings(), m.get_frmSettings());
        assertEquals("Empty rebroadcasting field!", alert());

        menu(2);
        m.get_grpBuffer().setSelectedIndex(2, true);
        m.get_grpPlayers().setSelectedIndex(1, true);
        m.get_grpMemory().setSelectedIndex(1, true);
        m.get_grpRunMode().setSelectedIndex(1, true);
        m.get_txtRebroadcastingUrl().setString("http://127.0.0.1/relay");
        command(m.get_comOkSettings(), m.get_frmSettings());
        assertSame(m.get_lstEnterMenu(), current());
        // Run mode 1 turns debug logging on at once, before any restart.
        assertTrue(Log.getDebug());

        menu(2);
        // Cancel must drop this change; the check after restart still expects player choice 1.
        m.get_grpPlayers().setSelectedIndex(0, true);
        command(m.get_comCancelSettings(), m.get_frmSettings());

        exit();
        m = restart();
        menu(2);
        assertEquals(1, m.get_grpPlayers().getSelectedIndex());
        assertEquals(2, m.get_grpBuffer().getSelectedIndex());
        assertEquals(1, m.get_grpMemory().getSelectedIndex());
        assertEquals(1, m.get_grpRunMode().getSelectedIndex());
        assertEquals(1, m.get_grpAppMode().getSelectedIndex());
        assertEquals("http://127.0.0.1/relay", m.get_txtRebroadcastingUrl().getString());

        // 7 passes the minimum of 3, and run mode 0 turns debug logging off again.
        m.get_txtCustomBuffer().setString("7");
        m.get_grpRunMode().setSelectedIndex(0, true);
        command(m.get_comOkSettings(), m.get_frmSettings());
        assertFalse(Log.getDebug());
        menu(2);
        assertEquals("7", m.get_txtCustomBuffer().getString());
    }

    @Test
    public void mimeTypesListTheDeviceAnswers() {
        menu(3);
        String[] shown = items(m.get_lstProtocols());
        assertEquals("Protocols:", shown[0]);
        assertEquals(Arrays.asList("http", "socket", "rtsp"), Arrays.asList(shown).subList(1, 4));
        assertEquals("Mime Types:", shown[4]);
        assertTrue(Arrays.asList(shown).contains("audio/mpeg"));
        // 16 entries: the Protocols header, three protocols, the Mime Types header and eleven MIME
        // types.
        assertEquals(16, shown.length);
    }

    @Test
    public void aboutShowsTheDemoVersion() {
        menu(6);
        assertSame(m.get_frmAbout(), current());
        assertEquals("Demo v 1.0.0", text(m.get_strVersion()));
    }

    @Test
    public void exitSavesTheCurrentRadioAndLoaderCount() throws Exception {
        menu(1);
        // Port 1 on loopback gets no connection, yet exit still stores the chosen station name;
        // loader count 0 means no list was loaded.
        addRadio("Closed", "http://127.0.0.1:1/radio.mp3");
        selectRadio("Closed");
        command(m.get_comPlayRadio(), m.get_lstRadioList());
        exit();
        // Contents is opened again after exit only to read the stored options, then closed.
        Contents.getInstance();
        assertEquals("Closed", Contents.getOption("current radio"));
        assertEquals("0", Contents.getOption("loader count"));
        Contents.close();
    }
}
