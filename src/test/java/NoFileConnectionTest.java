import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** A phone without the FileConnection API: MicroEmulator started without the JSR-75 file system, in a JVM of its own. */
public class NoFileConnectionTest {
    @Test
    public void startShowsAnAlertInsteadOfTheList() throws Exception {
        // Without an --impl argument, no JSR-75 file system is started.
        FileBrowserTest.launch();
        assertEquals("FileBrowser\nFileBrowser\nFileConnection API not available", ((Alert) FileBrowserTest.screen()).getString());
    }
}
