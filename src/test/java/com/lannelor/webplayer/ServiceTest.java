/*
 * Covers the three features that talk to outside services: loading a numbered radio list, mailing
 * the log, and the network tests. Each test starts a fresh midlet. The list test restarts it to
 * show that the demo load count is stored. The mail test counts messages in a mailbox file to
 * prove that exactly one was sent. runTest() waits for a result on the test screen, and messages()
 * reads the mailbox.
 */
package com.lannelor.webplayer;

import static com.lannelor.webplayer.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lannelor.webplayer.util.Contents;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

/** Vendor services: Load List, Email Log and Test Service. */
public class ServiceTest {
    /**
     * Path comes from the mailbox system property, with a fixed fallback.
     */
    private static final File MAILBOX = new File(System.getProperty("mailbox", "/tmp/mwebplayer-mail/mailbox"));
    /**
     * Exact alert text expected once the demo load limit is reached.
     */
    private static final String LIMIT = "You have reached limit of list loading for demo version. "
            + "Please buy full version to avaoid this restrintion.";

    private WebPlayerMidlet m;

    @Before
    public void setUp() throws Exception {
        m = start();
    }

    @Test
    public void loadListReplacesOrAddsAndKeepsTheDemoLimitAcrossRestarts() throws Exception {
        menu(1);
        command(m.get_comLoadList(), m.get_lstRadioList());
        m.get_txtListNumber().setString("");
        command(m.get_comOkLoad(), m.get_frmLoadList());
        assertEquals("Empty field!", alert());

        loadList("99", 0);
        assertEquals("List Loader Error: no radio list with id 99", alert());

        // Option 0 replaces the whole list, leaving only the three stations of list 7.
        loadList("7", 0);
        String[] names = items(m.get_lstRadioList());
        Arrays.sort(names);
        assertEquals(Arrays.asList("Local M3U", "Local MP3", "Local PLS"), Arrays.asList(names));
        assertEquals(STATION + "/radio.pls", Contents.getRadioLink("Local PLS"));

        exit();
        m = restart();
        // Option 1 adds list 8 to the kept three, giving 4 entries in all, one of them Second
        // Station.
        loadList("8", 1);
        assertEquals(4, m.get_lstRadioList().size());
        assertTrue(indexOf(m.get_lstRadioList(), "Second Station") >= 0);

        menu(1);
        command(m.get_comLoadList(), m.get_lstRadioList());
        m.get_txtListNumber().setString("8");
        command(m.get_comOkLoad(), m.get_frmLoadList());
        // The cancel command has no getter and is looked up by its field name; cancelling returns
        // to the radio list.
        command(privateCommand("cancelPlaylistCommand"), current());
        assertSame(m.get_lstRadioList(), current());

        // This load hits the demo limit, and the count stored at exit is 4.
        loadList("8", 1);
        assertEquals(LIMIT, alert());
        exit();
        Contents.getInstance();
        assertEquals("4", Contents.getOption("loader count"));
        Contents.close();
    }

    private int messages() throws Exception {
        if (!MAILBOX.exists()) {
            return 0;
        }
        String box = new String(Files.readAllBytes(MAILBOX.toPath()), "UTF-8");
        // Splits on the subject line; the -1 limit keeps trailing empty pieces, so pieces minus
        // one is the message count.
        return box.split("\nSubject: mWebPlayer debug\n", -1).length - 1;
    }

    private void sendEmail(String from) {
        menu(4);
        m.get_txtEmailFrom().setString(from);
        command(m.get_comOkEmail(), m.get_frmEmail());
    }

    @Test
    public void emailLogChecksTheAddressAndSendsOneMessage() throws Exception {
        menu(2);
        // Debug run mode, so the mailed settings show run mode=1 and the log has content.
        m.get_grpRunMode().setSelectedIndex(1, true);
        command(m.get_comOkSettings(), m.get_frmSettings());
        sendEmail("");
        assertEquals("Email address is empty!", alert());
        sendEmail("user.example.org");
        assertEquals("Invalid email address!", alert());

        int before = messages();
        menu(4);
        m.get_txtEmailFrom().setString("user@example.org");
        // All four flags on; the version, log, MIME and settings sections checked below depend on
        // them.
        m.get_grmEmailSettings().setSelectedFlags(new boolean[] {true, true, true, true});
        command(m.get_comOkEmail(), m.get_frmEmail());
        assertEquals("user@example.org", Contents.getOption("from email"));
        assertEquals("200 OK: message sent to debug@player.example", alert());
        // Gives the mail time to land in the mailbox file before counting.
        Thread.sleep(500);
        assertEquals(before + 1, messages());
        String box = new String(Files.readAllBytes(MAILBOX.toPath()), "UTF-8");
        // Starts at the last message from this sender, so older mail in the same file is ignored.
        String mail = box.substring(box.lastIndexOf("From: user@example.org"));
        assertTrue(mail, mail.startsWith("From: user@example.org\nTo: debug@player.example\nSubject: mWebPlayer debug\n"));
        assertTrue(mail, mail.contains("Version: 1.0.0"));
        assertTrue(mail, mail.contains("Log:\r\n[") && mail.contains("Midlet.sendEmailLog"));
        assertTrue(mail, mail.contains("MIME:\r\nProtocols: [http, socket, rtsp]"));
        assertTrue(mail, mail.contains("SETTINGS:\r\n{") && mail.contains("run mode=1"));

        menu(4);
        assertEquals("user@example.org", m.get_txtEmailFrom().getString());
        // With all flags off, confirming also removes the stored sender; the alert is read so it
        // does not reach later steps.
        m.get_grmEmailSettings().setSelectedFlags(new boolean[] {false, false, false, false});
        command(m.get_comOkEmail(), m.get_frmEmail());
        assertFalse(Contents.hasOption("from email"));
        alert();
    }

    private String runTest(int test) throws Exception {
        menu(5);
        // Cleared first, so the wait sees only this run's result.
        m.get_strTestResult().setText("");
        m.get_grpTest().setSelectedIndex(test, true);
        command(m.get_cmdRunTest(), m.get_frmTestService());
        waitFor("a test result", new Callable<Boolean>() {
            public Boolean call() {
                return current() == m.get_frmTestService() && m.get_strTestResult().getText().length() > 0;
            }
        });
        return m.get_strTestResult().getText();
    }

    @Test
    public void testServiceRunsEachTestAndCancels() throws Exception {
        assertEquals("Testing direct socket connection is successful", runTest(0));
        assertEquals("Testing locked mode is successful", runTest(1));
        assertEquals("Testing RTSP connection is successful", runTest(2));
        String speed = runTest(3);
        assertTrue(speed.matches("Network speed is about: \\d+ bits/sec"));
        // Strips non-digits to get the number, which must exceed 1000 and fit in an int.
        long bits = Long.parseLong(speed.replaceAll("\\D", ""));
        assertTrue(bits > 1000 && bits < Integer.MAX_VALUE);

        menu(5);
        m.get_grpTest().setSelectedIndex(1, true);
        command(m.get_cmdRunTest(), m.get_frmTestService());
        long started = System.currentTimeMillis();
        // Cancelling a running locked-mode test must return to the test form within 2 seconds.
        command(privateCommand("cancelTestCommand"), current());
        assertSame(m.get_frmTestService(), current());
        assertTrue(System.currentTimeMillis() - started < 2000);
    }
}
