/*
 * Exercises Live365 preset loading and playback through the Harness, with start() giving each test
 * fresh record stores. loadLive365 opens the Radio List, fills the login form and picks mode 0
 * Replace or 1 Add. The tests then wait for the radio list or read the alert text, and check the
 * stored Live365 entries and options through Contents.
 */
package com.lannelor.webplayer;

import static com.lannelor.webplayer.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lannelor.webplayer.util.Contents;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Live365: load the member's presets and play a Live365 station. */
public class Live365Test {
    private WebPlayerMidlet m;

    @Before
    public void setUp() throws Exception {
        m = start();
    }

    private void loadLive365(String login, String password, int mode) throws Exception {
        menu(1);
        command(m.get_comLoadLive365(), m.get_lstRadioList());
        m.get_txtLogin().setString(login);
        m.get_txtPwd().setString(password);
        m.get_grpLoad365List().setSelectedIndex(mode, true);
        command(m.get_comOkLoad365(), m.get_frmLoadLive365List());
    }

    private void waitForList() throws Exception {
        waitFor("the radio list", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return current() == m.get_lstRadioList();
            }
        });
    }

    @Test
    public void loadsPresetsReplacingOrAddingWithinTheDemoLimit() throws Exception {
        // A login of a single space is reported as empty.
        loadLive365(" ", "demo365", 0);
        assertEquals("Empty Login fields!", alert());
        loadLive365("demo", "wrong", 0);
        assertEquals("Live365 Loader Error: login failed - Invalid member name or password", alert());

        // Add on fresh stores keeps the 8 built-in stations and adds the 2 presets, giving 10
        // entries.
        loadLive365("demo", "demo365", 1);
        waitForList();
        assertEquals(10, m.get_lstRadioList().size());
        loadLive365("demo", "demo365", 0);
        waitForList();
        // The names are sorted because the list order follows Hashtable enumeration.
        String[] names = items(m.get_lstRadioList());
        Arrays.sort(names);
        assertEquals(Arrays.asList("Live Jazz", "Live Rock"), Arrays.asList(names));
        // Each stored value is the stream link, the "||" separator, then the bit rate.
        assertEquals("http://rock.live365.example/||128", Contents.getLive365("Live Rock"));
        assertEquals("http://jazz.live365.example/||64", Contents.getLive365("Live Jazz"));
        assertEquals("demo", Contents.getOption("user 365"));

        // Cancelling the load returns to the radio list; after these loads the next one is refused
        // with the demo-version alert.
        loadLive365("demo", "demo365", 0);
        command(privateCommand("cancelLive365Command"), current());
        assertSame(m.get_lstRadioList(), current());
        loadLive365("demo", "demo365", 0);
        assertTrue(alert().startsWith("You have reached limit of list loading for demo version."));
    }

    @Test
    public void playsALive365StationWithTheSavedLogin() throws Exception {
        loadLive365("demo", "demo365", 0);
        waitForList();
        selectRadio("Live Jazz");
        command(m.get_comPlayRadio(), m.get_lstRadioList());
        // Before playback the URL and bit rate shown come from splitting the stored value at "||";
        // once playing, the URL shown becomes the station link.
        assertEquals("http://jazz.live365.example/", text(m.get_strUrl()));
        assertEquals("64", text(m.get_strBitRate()));
        waitForText(m.get_strStatus(), "Playing..");
        assertEquals("audio/mpeg", text(m.get_strMimeType()));
        assertEquals(STATION + "/", text(m.get_strUrl()));

        command(m.get_comStop(), m.get_frmPlayer());
        // With the saved password removed, playing a Live365 station ends in the missing-login
        // alert.
        Contents.removeOption("pwd 365");
        selectRadio("Live Rock");
        command(m.get_comPlayRadio(), m.get_lstRadioList());
        assertEquals("No Live365.com Login data", alert());
    }
}
