/*
 * Runs the migration frame end to end against JTrader profile files written into temporary
 * folders, finding its buttons, labels and lists by type and text. Each step runs on the event
 * thread through invokeAndWait, except clicks that open a modal file chooser: those are queued
 * with invokeLater so the test thread can find the dialog and answer it. A finished migration is
 * detected by polling for the FINISHED label. Results are read from the exported Preferences XML
 * with XPath.
 */
package com.peltalor.migration.jtrader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Drives the real frame through its components. Frames are hidden, never disposed, after each
 * test: disposing the frame ends the program.
 */
public class SettingsMigratorFrameTest {
    /**
     * finished() waits for a label with exactly this text.
     */
    private static final String FINISHED = "JTrader profile migration has finished.";

    /**
     * Gives each test fresh folders, which are deleted after it, so files from one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SettingsMigratorFrame frame;
    private File source;
    private File destination;

    @Before
    public void setUp() throws Exception {
        // The source folder gets the full profile set and the destination starts empty, so each
        // file found there was written by the migration.
        source = profiles(temp.newFolder("source"));
        destination = temp.newFolder("destination");
    }

    @After
    public void hideFrame() throws Exception {
        if (frame != null) {
            onEdt(new Runnable() {
                public void run() {
                    frame.setVisible(false);
                }
            });
        }
    }

    @Test
    public void startListsOnlyUserProfilesAndMigrateFollowsTheSelection() throws Exception {
        // Profiles are also written into the working directory, because before any Change the
        // frame lists users from there. The count of 2 expects both folder labels to start at that
        // path.
        File workingDirectory = new File(".");
        profiles(workingDirectory);
        start();
        assertEquals("J-Trader Profile Migration Tool", frame.getTitle());
        assertEquals(2, labels(workingDirectory.getAbsolutePath()));
        // Only trader1 and trader2 are listed. The global file, the _PARKED file and the numbered
        // desktop files are not users.
        assertUsers(users(), "trader1", "trader2");
        assertFalse(button("Migrate", 0).isEnabled());
        select(0);
        assertTrue(button("Migrate", 0).isEnabled());
        // With no indices the selection is cleared, and Migrate must be disabled again.
        select();
        assertFalse(button("Migrate", 0).isEnabled());
    }

    @Test
    public void changingTheSourceRebuildsTheListAndCancelChangesNothing() throws Exception {
        start();
        choose(0, source);
        assertEquals(1, labels(source.getAbsolutePath()));
        assertUsers(users(), "trader1", "trader2");
        select(0);

        // A cancelled chooser must keep the folder, the list and the current selection.
        choose(0, null);
        assertEquals(1, labels(source.getAbsolutePath()));
        assertUsers(users(), "trader1", "trader2");
        assertTrue(button("Migrate", 0).isEnabled());

        File other = temp.newFolder("other");
        write(other, "other.properties", "name=Other");
        // A real change of source rebuilds the list and drops the old selection, so Migrate
        // becomes disabled.
        choose(0, other);
        assertUsers(users(), "other");
        assertEquals(0, users().getSelectedIndices().length);
        assertFalse(button("Migrate", 0).isEnabled());
    }

    @Test
    public void changingTheDestinationShowsItAndEmptiesTheExportedList() throws Exception {
        migrate("trader2");
        assertUsers(exported(), "trader2");
        File other = temp.newFolder("other");
        choose(1, other);
        // Changing the destination must clear the exported list, because those files belong to the
        // old folder.
        assertEquals(1, labels(other.getAbsolutePath()));
        assertEquals(0, exported().getModel().getSize());
    }

    @Test
    public void migrateWritesLoginOnceAndEachUsersDesktops() throws Exception {
        migrate("trader1", "trader2");
        assertUsers(exported(), "trader1", "trader2");
        assertTrue(button("Migrate", 0).isEnabled());

        File login = new File(destination, "login.xml");
        // login.xml holds a single userName, the first user in the list, even when two users are
        // migrated.
        assertEquals(users().getModel().getElementAt(0), pref(login, "promark/pts_live/login", "userName"));
        assertEquals("socket://host-a:1000", pref(login, "promark/pts_live/login", "server"));
        assertEquals("socket://host-b:1001", pref(login, "promark/pts_live/login/servers", "1"));
        String feeds = "promark/pts_live/login/servers/price/Peltalor Market Data Server";
        // A price feed address is split into a separate IP and port under a numbered node.
        assertEquals("1", pref(login, feeds, "priceFeedCount"));
        assertEquals("feedhost", pref(login, feeds + "/0", "priceFeedIP"));
        assertEquals("4000", pref(login, feeds + "/0", "priceFeedPort"));

        File settings = new File(destination, "trader1.xml");
        String desktop = "promark/pts_live/user/trader1/desktop";
        // Two desktops come from trader1_0 and trader1_1.
        assertEquals("2", pref(settings, desktop, "count"));
        String windows = desktop + "/0/state/windows";
        // Five windows are made although the profile lists three: three fixed windows, then Live
        // Quotes built from the MainFrame windows and a Reflector. Only the Grains tab survives,
        // because the window titled Empty has no quotes.
        assertEquals("5", pref(settings, windows, "count"));
        String[] names = { "Selector", "Order Book", "Position", "Live Quotes", "Reflector" };
        int[][] layouts = { SettingsMigratorFrame.SELECTOR_LAYOUT, SettingsMigratorFrame.ORDER_BOOK_LAYOUT,
                SettingsMigratorFrame.POSITION_LAYOUT, SettingsMigratorFrame.LIVE_QUOTES_LAYOUT,
                SettingsMigratorFrame.REFLECTOR_ONE_LAYOUT };
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0]
                .getConfigurations()[0].getBounds();
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], pref(settings, windows + "/" + i + "/state", "name"));
            int[] l = layouts[i];
            // Layout values are percentages of the first screen, cut to whole pixels. For example,
            // 25 on a 1920-pixel-wide screen gives 480.
            String bounds = (int) (l[0] * screen.getWidth() / 100) + "," + (int) (l[1] * screen.getHeight() / 100)
                    + "," + (int) (l[2] * screen.getWidth() / 100) + "," + (int) (l[3] * screen.getHeight() / 100);
            assertEquals(bounds, pref(settings, windows + "/" + i + "/state", "bounds"));
        }
        String tabs = windows + "/3/state/content/tabs";
        assertEquals("1", pref(settings, tabs, "count"));
        assertEquals("Grains", pref(settings, tabs, "name.0"));
        // The comma-separated contract CBOT,Corn,Mar27 becomes a slash-separated path.
        assertEquals("CBOT/Corn/Mar27", pref(settings, tabs + "/Grains/contracts", "0"));
        assertEquals("CBOT/Corn/Mar27", pref(settings, windows + "/4/state/content/orderHandler", "selectedTradable"));
        // The second desktop also gets its Reflector at window 4, carrying that desktop's own
        // contract.
        assertEquals("LIFFE/Gilt/Jun27",
                pref(settings, desktop + "/1/state/windows/4/state/content/orderHandler", "selectedTradable"));
    }

    @Test
    public void migrateInTheTestEnvironmentUsesTheTestKeys() throws Exception {
        // live=false selects the test host keys and the pts_test node. It is cleared in finally so
        // later tests run with the live default.
        System.setProperty("live", "false");
        try {
            migrate("trader2");
        } finally {
            System.clearProperty("live");
        }
        File login = new File(destination, "login.xml");
        assertEquals("socket://test-host:2000", pref(login, "promark/pts_test/login", "server"));
        // The profile has no test price feed entries, so the count is 0.
        assertEquals("0", pref(login, "promark/pts_test/login/servers/price/Peltalor Market Data Server",
                "priceFeedCount"));
        assertUsers(exported(), "trader2");
    }

    @Test
    public void overwritePromptRewritesOnYesAndSkipsOnNo() throws Exception {
        migrate("trader1");
        File settings = new File(destination, "trader1.xml");
        // Keeps the first export byte for byte, so the No answer can be checked as leaving it
        // untouched.
        byte[] written = Files.readAllBytes(settings.toPath());

        // The file for trader1 now exists, so this Migrate brings up the overwrite prompt.
        press("Migrate");
        answer("No");
        assertArrayEquals(written, Files.readAllBytes(settings.toPath()));
        // Skipping a user does not add it to the exported list again.
        assertEquals(1, exported().getModel().getSize());

        press("Migrate");
        answer("Yes");
        String desktop = "promark/pts_live/user/trader1/desktop";
        assertEquals("2", pref(settings, desktop, "count"));
        assertEquals("Desktop1", pref(settings, desktop, "active"));
        // With a null key pref counts child nodes. Two desktops after the rewrite show that the
        // old ones were replaced, not appended.
        assertEquals("2", pref(settings, desktop, null));
        // A rewritten user is added again, so the list now has two entries.
        assertEquals(2, exported().getModel().getSize());
    }

    @Test
    public void clearEmptiesTheExportedListAndLeavesTheFiles() throws Exception {
        migrate("trader1");
        press("Clear");
        assertEquals(0, exported().getModel().getSize());
        // Clear only resets the list. The exported files stay on disk.
        assertTrue(new File(destination, "trader1.xml").exists());
        assertTrue(new File(destination, "login.xml").exists());
    }

    @Test
    public void aFailingUserIsSkippedAndTheNextIsMigrated() throws Exception {
        start();
        choose(0, source);
        // The names are read before deletion, so the first listed user fails when its .properties
        // file is gone, and the second must still be migrated.
        String failing = (String) users().getModel().getElementAt(0);
        String next = (String) users().getModel().getElementAt(1);
        select(0, 1);
        assertTrue(new File(source, failing + ".properties").delete());
        // The destination is chosen after the deletion so the list is not rebuilt.
        choose(1, destination);
        press("Migrate");
        // The finished label must still appear after a user fails.
        finished();
        assertUsers(exported(), next);
    }

    @Test
    public void closeButtonAndClosingTheWindowEndTheProgram() throws Exception {
        for (String how : new String[] { "button", "window" }) {
            // Closing ends the JVM, so each way is tried in a child JVM with this classpath that
            // runs this class's main.
            Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), getClass().getName(), how).inheritIO().start();
            // The child gets 30 seconds to exit by itself. destroyForcibly leaves no child behind
            // if it hangs, and exit code 0 is required.
            boolean ended = child.waitFor(30, TimeUnit.SECONDS);
            child.destroyForcibly();
            assertTrue(how + " left the program running", ended);
            assertEquals(0, child.exitValue());
        }
    }

    /** The child program of the test above: starts the program, then presses Close or closes the window. */
    public static void main(final String[] args) throws Exception {
        SettingsMigratorFrame.main(args);
        onEdt(new Runnable() {
            public void run() {
                // The first frame is taken to be the one created by SettingsMigratorFrame.main.
                Frame frame = Frame.getFrames()[0];
                if (args[0].equals("button")) {
                    find(frame, JButton.class, "Close").get(0).doClick();
                } else {
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                }
            }
        });
    }

    private static File profiles(File folder) throws IOException {
        // Live settings give two hosts and one price feed. Test settings give one host and no
        // price feeds.
        write(folder, "JTraderGlobal.properties", "live.hostAddress.count=2", "live.hostAddress0=host-a:1000",
                "live.hostAddress1=host-b:1001", "live.priceFeedAddress.count=1", "live.priceFeedAddress0=feedhost:4000",
                "test.hostAddress.count=1", "test.hostAddress0=test-host:2000");
        write(folder, "trader1.properties", "name=Trader One");
        write(folder, "trader2.properties", "name=Trader Two");
        write(folder, "trader1_PARKED.properties", "name=Parked");
        // windows.count is written last and window2 is a MainFrame without quotes. The migration
        // must therefore read by key, not by line order, and drop the empty window.
        write(folder, "trader1_0.properties", "window0.CLASS=peltalor.ui.MainFrame", "window0.title=Grains",
                "window0.hotQuotes.TradableItem.0=CBOT,Corn,Mar27", "window1.CLASS=peltalor.ui.reflector.Reflector",
                "window1.contract=CBOT,Corn,Mar27", "window2.CLASS=peltalor.ui.MainFrame", "window2.title=Empty",
                "windows.count=3");
        write(folder, "trader1_1.properties", "windows.count=1", "window0.CLASS=peltalor.ui.reflector.Reflector",
                "window0.contract=LIFFE,Gilt,Jun27");
        return folder;
    }

    private static void write(File folder, String name, String... lines) throws IOException {
        FileWriter writer = new FileWriter(new File(folder, name));
        for (String line : lines) {
            writer.write(line + "\n");
        }
        writer.close();
    }

    /** Starts the frame as main does, then selects the users and migrates them into the destination. */
    private void migrate(String... selected) throws Exception {
        start();
        choose(0, source);
        choose(1, destination);
        int[] indices = new int[selected.length];
        for (int i = 0; i < selected.length; i++) {
            // Positions are looked up by name because the tests do not fix the list order.
            indices[i] = elements(users()).indexOf(selected[i]);
        }
        select(indices);
        press("Migrate");
        finished();
    }

    private void start() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                frame = new SettingsMigratorFrame();
            }
        });
    }

    /**
     * With no indices the selection is cleared.
     */
    private void select(final int... indices) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                users().setSelectedIndices(indices);
            }
        });
    }

    /**
     * The button is found on the test thread. invokeAndWait then returns only once its click
     * handler has returned.
     */
    private void press(String text) throws Exception {
        final JButton button = button(text, 0);
        onEdt(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    /** Presses the nth Change button (0 source, 1 destination) and picks the folder, or cancels when it is null. */
    private void choose(int nth, final File folder) throws Exception {
        final JButton change = button("Change", nth);
        // invokeLater is used because the chooser is modal: a click through invokeAndWait would
        // block until the dialog closed, which this thread would then never do.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                change.doClick();
            }
        });
        // Polls until the chooser's dialog is showing before answering it.
        final JFileChooser chooser = find(dialogWith(JFileChooser.class), JFileChooser.class, null).get(0);
        onEdt(new Runnable() {
            public void run() {
                if (folder == null) {
                    chooser.cancelSelection();
                } else {
                    chooser.setSelectedFile(folder);
                    chooser.approveSelection();
                }
            }
        });
        // Waits until the Change button's handler has returned from the chooser and done its work.
        onEdt(new Runnable() {
            public void run() {
            }
        });
    }

    private void answer(String text) throws Exception {
        // The option pane's buttons are found by their text. After the click the test waits for
        // the migration to finish.
        final JButton button = find(dialogWith(JOptionPane.class), JButton.class, text).get(0);
        onEdt(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
        finished();
    }

    private void finished() throws Exception {
        // Polls every 50 ms for up to 400 tries, about 20 seconds, then requires exactly one
        // finished label.
        for (int i = 0; i < 400 && find(frame, JLabel.class, FINISHED).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, labels(FINISHED));
    }

    private static Window dialogWith(Class<? extends Component> type) throws InterruptedException {
        // Only showing JDialogs that hold the wanted component count. The search gives up after
        // about 20 seconds.
        for (int i = 0; i < 400; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && !find(window, type, null).isEmpty()) {
                    return window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }

    private JButton button(String text, int nth) {
        // nth counts matches in tree order. For Change, 0 is the source button and 1 is the
        // destination button.
        return find(frame, JButton.class, text).get(nth);
    }

    private int labels(String text) {
        return find(frame, JLabel.class, text).size();
    }

    private JList users() {
        // The user list is taken to be the first JList in tree order, and the exported list the
        // second.
        return find(frame, JList.class, null).get(0);
    }

    private JList exported() {
        return find(frame, JList.class, null).get(1);
    }

    private static List<Object> elements(JList list) {
        List<Object> elements = new ArrayList<Object>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            elements.add(list.getModel().getElementAt(i));
        }
        return elements;
    }

    private static void assertUsers(JList list, String... expected) {
        // Checks the size and the membership but not the order.
        assertEquals(expected.length, list.getModel().getSize());
        assertTrue(elements(list).containsAll(Arrays.asList(expected)));
    }

    /** The components of a type in tree order, those whose text is given only when it is not null. */
    private static <T extends Component> List<T> find(Container root, Class<T> type, String text) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            // Text is read only from JButton and JLabel, so a component of any other type never
            // matches a non-null text. Matched containers are still searched, so nested matches
            // are found too.
            if (type.isInstance(c) && (text == null || text.equals(c instanceof JButton
                    ? ((JButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : null))) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type, text));
            }
        }
        return found;
    }

    /** A value of a node in an exported Preferences file, or the number of the node's children when the key is null. */
    private static String pref(File file, String path, String key) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Exported Preferences XML declares an external DTD. This feature keeps the parser from
        // loading it.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = factory.newDocumentBuilder().parse(file);
        String xpath = "/preferences/root";
        for (String name : path.split("/")) {
            // For example, promark/pts_live/login becomes three nested node steps under
            // /preferences/root.
            xpath += "/node[@name='" + name + "']";
        }
        // count() returns a number, which evaluate turns into a string such as 2. A key that is
        // not there gives an empty string.
        xpath = key == null ? "count(" + xpath + "/node)" : xpath + "/map/entry[@key='" + key + "']/@value";
        return XPathFactory.newInstance().newXPath().evaluate(xpath, document);
    }

    private static void onEdt(Runnable runnable) throws Exception {
        // Blocks until the runnable has run on the event thread. An exception thrown inside comes
        // back wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(runnable);
    }
}
