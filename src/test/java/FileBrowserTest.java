/*
 * Runs a packaged MIDlet end to end inside MicroEmulator's headless device. Before each test, a
 * fresh temporary home gets an emulated e: card with ola_png, ola_dat and docs folders, and the
 * jar is launched with the file-system implementation. Tests act only through the UI: fire finds a
 * command on the current screen by label and passes it to the display's commandAction, await polls
 * for a new screen of a wanted type, and open selects a list item, fires "hien" and returns the
 * next list through shown. Card files are prepared and checked directly with write and read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the packaged MIDlet in MicroEmulator's device, as the README's start does, and drives it as the phone does. */
public class FileBrowserTest {
    /**
     * The directory the emulator maps to the e: root; it is set again before each test, under that
     * test's own user.home.
     */
    private File card;

    @Before
    public void start() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        // Set before launching, so the card resolves under this fresh directory and tests share no
        // files.
        System.setProperty("user.home", home.getPath());
        card = new File(home, ".microemulator/filesystem/e:");
        // The && chain short-circuits, so the assertion fails if any folder already exists or
        // cannot be made.
        assertTrue(new File(card, "ola_png").mkdirs() && new File(card, "ola_dat").mkdirs() && new File(card, "docs").mkdir());
        launch("--impl", "org.microemu.cldc.file.FileSystem");
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, until another MIDlet is current and has a screen.
     * A timeout returns without failing.
     */
    static void launch(String... impl) throws Exception {
        // Captured so that a MIDlet left from an earlier launch in this JVM is not taken for the
        // new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // Example: ("--impl", X) becomes ("--impl", X, jarPath).
        String[] args = Arrays.copyOf(impl, impl.length + 1);
        args[impl.length] = System.getProperty("midlet.jar");
        Headless.main(args);
        for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == before || screen() == null); i++) {
            Thread.sleep(50);
        }
    }

    static Displayable screen() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Fires the command with this label on the current screen as the phone does; returns that screen. */
    private static Displayable fire(String label) throws Exception {
        Displayable shown = screen();
        // getCommands is not public on Displayable, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command command = null;
        // If several commands share the label, the last one wins.
        for (Object c : (Iterable<?>) commands.invoke(shown)) {
            if (((Command) c).getLabel().equals(label)) {
                command = (Command) c;
            }
        }
        // A List keeps its select command in selCommand rather than among its other commands, so
        // that field is the fallback.
        if (command == null) {
            Field select = List.class.getDeclaredField("selCommand");
            select.setAccessible(true);
            command = (Command) select.get(shown);
        }
        assertEquals(label, command.getLabel());
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().commandAction(command, shown);
        // The screen from before the command is returned so await can wait for a different one.
        return shown;
    }

    /** Waits for a screen of this type other than the old one. */
    private static <T> T await(Class<T> type, Displayable old) throws Exception {
        // On timeout, the cast below throws ClassCastException if the screen has another type.
        for (int i = 0; i < 100 && (screen() == old || !type.isInstance(screen())); i++) {
            Thread.sleep(50);
        }
        return type.cast(screen());
    }

    /** Opens an item of the list with its select command; returns the title and the items of the list shown then. */
    private static String[] open(String item) throws Exception {
        List list = (List) screen();
        // With no matching item, the current selection stays and is the one opened.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
            }
        }
        return shown(await(List.class, fire("hien")));
    }

    private static String[] shown(Displayable screen) {
        List list = (List) screen;
        // Slot 0 holds the title and the items follow, so the array is one longer than the list.
        String[] shown = new String[list.size() + 1];
        shown[0] = list.getTitle();
        for (int i = 0; i < list.size(); i++) {
            shown[i + 1] = list.getString(i);
        }
        // Sorting starts at index 2, so the title and the first item, ".." in a folder, keep their
        // places. The rest compare independently of listing order.
        Arrays.sort(shown, 2, shown.length);
        return shown;
    }

    private void write(String path, byte[] data) throws Exception {
        Files.write(new File(card, path).toPath(), data);
    }

    private byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(card, path).toPath());
    }

    @Test
    public void startListsTheRoots() {
        assertArrayEquals(new String[] {"/", "e:/"}, shown(screen()));
    }

    @Test
    public void browseOpensFoldersGoesUpAndBack() throws Exception {
        write("docs/a.txt", new byte[0]);
        assertArrayEquals(new String[] {"e:/", "..", "docs/", "ola_dat/", "ola_png/"}, open("e:/"));
        assertArrayEquals(new String[] {"e:/docs/", "..", "a.txt"}, open("docs/"));
        // Back is expected to show a new list of the same folder.
        assertArrayEquals(new String[] {"e:/docs/", "..", "a.txt"}, shown(await(List.class, fire("Back"))));
        assertArrayEquals(new String[] {"e:/", "..", "docs/", "ola_dat/", "ola_png/"}, open(".."));
        assertArrayEquals(new String[] {"/", "e:/"}, open(".."));
    }

    @Test
    public void selectAllThenChangeConvertsEveryFile() throws Exception {
        write("docs/a.dat", new byte[] {1, 2, 3});
        write("docs/b.txt", "12345678rest".getBytes());
        // An older output with the same name is expected to be overwritten.
        write("ola_png/a.dat.png", "an older output".getBytes());
        open("e:/");
        open("docs/");
        fire("select all");
        // Pressed twice; the test still expects both files to be changed.
        fire("select all");
        Alert alert = await(Alert.class, fire("change"));
        assertEquals("thanh cong roi!", alert.getString());
        // Expected .dat output: eight fixed bytes followed by the source bytes, named with .png
        // added.
        assertArrayEquals(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3}, read("ola_png/a.dat.png"));
        // Expected .txt output: the first eight bytes are dropped and the extension removed.
        assertArrayEquals("rest".getBytes(), read("ola_dat/b"));
        assertArrayEquals(new String[] {"e:/docs/", "..", "a.dat", "b.txt"}, shown(await(List.class, fire(Alert.DISMISS_COMMAND.getLabel()))));
    }

    @Test
    public void changeGoesOnPastAFailedFileAndSaysSo() throws Exception {
        // Names 100 to 199 give 100 one-byte .dat files.
        for (int i = 100; i < 200; i++) {
            write("docs/" + i + ".dat", new byte[] {1});
        }
        // Shorter than eight bytes, so this file is the one expected to fail.
        write("docs/short.txt", new byte[] {1, 2, 3});
        open("e:/");
        open("docs/");
        fire("select all");
        open(".."); // marked in docs/, changed from e:/
        assertEquals("khong thanh cong!", await(Alert.class, fire("change")).getString());
        // All 100 .dat outputs exist even though short.txt failed.
        assertEquals(100, new File(card, "ola_png").list().length);
        assertArrayEquals(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 1}, read("ola_png/199.dat.png"));
        await(List.class, fire(Alert.DISMISS_COMMAND.getLabel()));
        open("docs/");
        write("docs/short.txt", "12345678rest".getBytes());
        // Second failure case: the file is long enough, but its output folder is gone.
        Files.delete(new File(card, "ola_dat").toPath());
        fire("select all");
        assertEquals("khong thanh cong!", await(Alert.class, fire("change")).getString());
    }

    @Test
    public void changeWithNothingSelectedWritesNothing() throws Exception {
        write("docs/a.dat", new byte[] {1, 2, 3});
        open("e:/");
        open("docs/");
        await(Alert.class, fire("change"));
        // A sum of zero means neither output folder got a file, although an alert was still shown.
        assertEquals(0, new File(card, "ola_png").list().length + new File(card, "ola_dat").list().length);
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        fire("Exit");
        // A null context after Exit shows the MIDlet was destroyed.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
