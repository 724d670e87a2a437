/*
 * Writes a byte array to a file URL, replacing any existing file, and reports success as a
 * boolean.
 */
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileWriter
{
    public static boolean writeFile (String filePath, byte[] data) {
        Connection c = null;
        OutputStream writer = null;
        try {
            c = Connector.open(filePath, Connector.READ_WRITE);
            FileConnection f = (FileConnection)c;
            // Replace any existing file with a fresh one
            if (!f.exists()) {
                f.create();
            }
            else {
                // Recreating the file means no bytes from a longer old file remain after the new
                // data is written.
                f.delete();
                f.create();
            }
            writer = f.openOutputStream ();
            writer.write (data);
            writer.flush ();
        }
        catch (Exception e) {
            return false;
        }
        finally {
            // Both are closed whether or not writing failed; an error while closing is only
            // printed and does not change the result.
            try {
                if (writer != null)
                    writer.close ();
                if (c != null)
                    c.close ();
            }
            catch (Exception e) {
                e.printStackTrace ();
            }
        }
        return true;
    }
}
