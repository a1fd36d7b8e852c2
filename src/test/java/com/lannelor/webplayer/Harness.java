package com.lannelor.webplayer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs WebPlayerMidlet in headless MicroEmulator with memory record stores and its descriptor,
 * and drives it through commandAction as the device does.
 */
public class Harness {
    public static final String STATION = System.getProperty("station", "http://127.0.0.1:8000");
    public static final String STUB = System.getProperty("stub", "http://127.0.0.1:8081");

    public static WebPlayerMidlet midlet;

    /** Starts the MIDlet on empty record stores. */
    public static WebPlayerMidlet start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "mWebPlayer.jad", WebPlayerMidlet.class.getName()});
            return waitForMidlet(null);
        }
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            exit();
        }
        MIDletBridge.getRecordStoreManager().deleteStores();
        return restart();
    }

    /** Starts a new MIDlet on the record stores the last one left. */
    public static WebPlayerMidlet restart() throws Exception {
        WebPlayerMidlet old = midlet;
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        startMidlet.setAccessible(true);
        startMidlet.invoke(MIDletBridge.getMicroEmulator(), WebPlayerMidlet.class, MIDletBridge.getMIDletAccess());
        return waitForMidlet(old);
    }

    private static WebPlayerMidlet waitForMidlet(final WebPlayerMidlet old) throws Exception {
        waitFor("the MIDlet starts", new Callable<Boolean>() {
            public Boolean call() {
                Object m = MIDletBridge.getCurrentMIDlet();
                return m instanceof WebPlayerMidlet && m != old;
            }
        });
        midlet = (WebPlayerMidlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Main Menu > Exit. */
    public static void exit() {
        if (current() != midlet.get_lstEnterMenu()) {
            Display.getDisplay(midlet).setCurrent(midlet.get_lstEnterMenu());
        }
        menu(7);
    }

    /** The screen shown once the display has handled the events queued so far. */
    public static Displayable current() {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    /** One of the MIDlet's loading-form Cancel commands, which it keeps in private fields. */
    public static Command privateCommand(String name) throws Exception {
        Field f = WebPlayerMidlet.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Command) f.get(midlet);
    }

    public static void command(Command c, Displayable d) {
        midlet.commandAction(c, d);
    }

    /** Picks an entry of the Main Menu with its Ok command. */
    public static void menu(int index) {
        midlet.get_lstEnterMenu().setSelectedIndex(index, true);
        command(midlet.get_comSelect(), midlet.get_lstEnterMenu());
    }

    public static String[] items(List list) {
        String[] s = new String[list.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = list.getString(i);
        }
        return s;
    }

    public static int indexOf(List list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public static void selectRadio(String name) {
        int i = indexOf(midlet.get_lstRadioList(), name);
        assertTrue(name + " in the radio list", i >= 0);
        midlet.get_lstRadioList().setSelectedIndex(i, true);
    }

    /** Radio List > Add with the given name and link. */
    public static void addRadio(String name, String link) {
        command(midlet.get_comAddRadio(), midlet.get_lstRadioList());
        midlet.get_txtRadio().setString(name);
        midlet.get_txtSource().setString(link);
        command(midlet.get_comOkAdd(), midlet.get_frmAddRadio());
    }

    /** Radio List > Load with a list id and 0 Replace or 1 Add; waits for the list or an alert. */
    public static void loadList(String id, int mode) throws Exception {
        menu(1);
        command(midlet.get_comLoadList(), midlet.get_lstRadioList());
        midlet.get_txtListNumber().setString(id);
        midlet.get_grpLoadList().setSelectedIndex(mode, true);
        command(midlet.get_comOkLoad(), midlet.get_frmLoadList());
        waitFor("the loaded list", new Callable<Boolean>() {
            public Boolean call() {
                return current() == midlet.get_lstRadioList() || current() instanceof Alert;
            }
        });
    }

    public static String text(StringItem item) {
        return item.getText().trim();
    }

    /** Waits for an alert and for the thread that showed it to leave showMessage; returns its text. */
    public static String alert() throws Exception {
        waitFor("an alert", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof Alert;
            }
        });
        synchronized (midlet) {
            // showMessage holds the MIDlet's lock while it stops every worker after the alert.
        }
        return ((Alert) current()).getString().trim();
    }

    public static void waitForText(final StringItem item, final String text) throws Exception {
        waitFor(item.getLabel() + " " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text(item).equals(text);
            }
        });
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                String log = com.lannelor.webplayer.common.Log.read();
                fail("timed out waiting for " + what + "; screen: " + describe(current())
                        + "; log: " + log.substring(Math.max(0, log.length() - 1500)));
            }
            Thread.sleep(50);
        }
    }

    private static String describe(Displayable d) {
        if (d instanceof Alert) {
            return "alert " + ((Alert) d).getString();
        }
        return d == null ? "none" : d.getTitle() + ", status " + text(midlet.get_strStatus());
    }
}
