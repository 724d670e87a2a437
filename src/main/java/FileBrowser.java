/*
 * Lets the user walk the device's file roots and folders on a list screen, mark every plain file
 * in the current folder, and hand the marked files to PngConverter. commandAction handles each
 * command; opening a row starts a thread whose run method updates currentPath and rebuilds the
 * list through showBrowser. Marked files sit in filesToConvert at the index of their list row, and
 * selectedCount tracks how many slots are filled. Both are cleared after an export returns, and
 * success or failure is shown in an alert over the rebuilt list.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class FileBrowser extends MIDlet implements Runnable, CommandListener {
    private String currentPath;
    private Command openCommand;
    private Command backCommand;
    private Command exitCommand;
    private Command fileConvertCommand;
    private Command selectAllCommand;
    private PngConverter exporter;
    /**
     * One slot per list row, indexed by row position; non-null slots hold full file URLs waiting
     * for export.
     */
    private String[] filesToConvert;
    private int selectedCount;
    private String selectedFile;
    private List browser;
    
    public FileBrowser() {
        exporter = new PngConverter();
        new FileWriter();
        currentPath = "/";
        filesToConvert = new String[100];
        selectedCount = 0;
        openCommand = new Command("hien", Command.ITEM, 1);
        backCommand = new Command("Back", Command.ITEM, 2);
        exitCommand = new Command("Exit", Command.EXIT, 3);
        fileConvertCommand = new Command("change", Command.CANCEL, 4);
        selectAllCommand = new Command("select all", Command.CANCEL, 5);
    }

    public void startApp() {
        // Without the optional file connection API there is nothing to browse, so only a
        // three-second info alert is shown.
        if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
            StringBuffer sb = new StringBuffer(getAppProperty("MIDlet-Name")).append("\n").append(getAppProperty("MIDlet-Vendor")).append("\nFileConnection API not available");
            Alert alert = new Alert(null, sb.toString(), null, AlertType.INFO);
            alert.setTimeout(3000);
            Display.getDisplay(this).setCurrent(alert);
        } else {
            try {
                showBrowser();
            }
            catch(java.lang.SecurityException s) {
                return;
            }
            catch(Exception e) {
                return;
            }
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable) {
        if(command==openCommand) {
            browser = (List) displayable;
            selectedFile = browser.getString(browser.getSelectedIndex());
            // Navigation runs on its own thread, so the connection work in showBrowser happens
            // outside this command callback.
            Thread worker = new Thread(this);
            worker.start();
        } else if(command==backCommand) {
            showBrowser();
        } else if(command==exitCommand) {
            destroyApp(false);
        } else if (command == selectAllCommand) {
            browser = (List) displayable;
            // Grows the storage so every row index has a slot, keeping earlier entries.
            if (browser.size() > filesToConvert.length) {
                String[] grown = new String[browser.size()];
                System.arraycopy(filesToConvert, 0, grown, 0, filesToConvert.length);
                filesToConvert = grown;
            }
            for (int i=0; i<browser.size();i++) {
                selectedFile = browser.getString(i);
                if (!(selectedFile.endsWith("/") || selectedFile.equals(".."))) {
                    // A row already stored is overwritten, so the decrement stops selectedCount
                    // from counting it twice when select all is pressed again; folder rows and
                    // ".." are skipped.
                    if (filesToConvert[i] != null)
                        selectedCount--;
                    filesToConvert[i] = "file:///"+currentPath+selectedFile;

                    selectedCount++;
                }
            }
        } else if (command==fileConvertCommand) {
            boolean converted = false;
            try {
                // Packs the filled slots, in row order, into an array of exactly selectedCount
                // entries.
                String[] selectedFiles = new String[selectedCount];
                int i = 0;
                for (int j=0; j<filesToConvert.length; j++) {
                    if (filesToConvert[j] != null) {
                        selectedFiles[i] = filesToConvert[j];
                        i++;
                    }
                }
                converted = exporter.exportFiles(selectedFiles, "file:///"+currentPath);
                // Selections are cleared only when the export returns; an exception skips this and
                // keeps them, and converted stays false.
                for (int j=0; j<filesToConvert.length; j++) {
                    filesToConvert[j] = null;
                }
                selectedCount = 0;
            } catch (Exception e) {
            }
            Alert a = converted ? new Alert("hey","thanh cong roi!",null,AlertType.INFO) : new Alert("hey","khong thanh cong!",null,AlertType.ERROR);
            showBrowser();
            // Set after showBrowser so the alert shows on top and the device returns to the
            // rebuilt list when it closes.
            Display.getDisplay(this).setCurrent(a);
        }
    }

    private void showBrowser() {
        FileConnection fc = null;
        try {
            Enumeration e;
            List browser;
            // The roots view has no parent, so only folder listings get a leading ".." row.
            if("/".equals(currentPath)) {
                e = FileSystemRegistry.listRoots();
                browser = new List(currentPath , List.IMPLICIT);
            } else {
                fc = (FileConnection)Connector.open("file:///"+currentPath);
                e = fc.list();
                browser = new List(currentPath , List.IMPLICIT);
                browser.append("..", null);
            }
            while(e.hasMoreElements()) {
                String fileName = (String) e.nextElement();
                if(fileName.charAt(fileName.length()-1)=='/') {
                    browser.append(fileName, null);
                } else {
                    browser.append(fileName, null);
                }
            }
            browser.setSelectCommand(openCommand);
            browser.addCommand(exitCommand);
            browser.addCommand(backCommand);
            browser.addCommand(selectAllCommand);
            browser.addCommand(fileConvertCommand);
            browser.setCommandListener(this);
            if (fc != null)
                fc.close();
            Display.getDisplay(this).setCurrent(browser);
        } catch(IOException ioe) {
        }
    }

    public void run() {
        // Plain files are ignored here; only folder rows and ".." change currentPath.
        if(selectedFile.endsWith("/") || selectedFile.equals("..")) {
            String dir = selectedFile;
            if(currentPath.equals("/") ) {
                if(dir.equals("..")) {
                    return;
                } else {
                    currentPath = dir;
                }
            } else if(dir.equals("..")) {
                // Searches from before the trailing slash for the parent's slash: "E:/pics/" gives
                // index 2 and becomes "E:/", while "E:/" gives -1 and returns to the roots view.
                int i = currentPath.lastIndexOf('/', currentPath.length()-2);
                if(i!=-1) {
                    currentPath = currentPath.substring(0,i+1);
                } else {
                    currentPath = "/";
                }
            } else {
                currentPath = currentPath + dir;
            }
            showBrowser();
        }
    }
}
