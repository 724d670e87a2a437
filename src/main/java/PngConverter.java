/*
 * Converts each given file by reading it fully into memory and writing a changed copy to one of
 * two fixed folders on the e: root. It returns true only if every file was written. A name ending
 * in "dat" gains the eight pngHeader bytes in front and a ".png" suffix; any other name loses its
 * first eight bytes and its last four characters.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class PngConverter
{
	private static final byte[] pngHeader = {(byte)137, 80, 78, 71, 13, 10, 26, 10};
    private FileWriter writer;

    public PngConverter()
    {
        writer = new FileWriter ();
    }
    
	// ".dat" files get the PNG signature prepended; other files have their first 8 bytes stripped
	final boolean exportFiles(String[] filesToConvert, String currentPath) {
        boolean converted = true;
        for (int i=0; i<filesToConvert.length; i++) {
        	try {
                if (!filesToConvert[i].equals("")) {
                    String filePath = filesToConvert[i];
                    // The name after the last slash is the base for the output file name.
                    String path = filePath.substring(filePath.lastIndexOf('/')+1);
            		FileConnection fc = (FileConnection)Connector.open(filePath);
                    InputStream in = fc.openInputStream();
                    long fileSize = fc.fileSize();
                    byte[] buffer = new byte[(int)fileSize];
                    new DataInputStream(in).readFully(buffer);
                    // Example: a 100-byte "a.dat" becomes a 108-byte "a.dat.png".
                    if (path.substring(path.length()-3).equals("dat")) {
                        byte[] newData = new byte[pngHeader.length+(int)fileSize];
                        System.arraycopy (pngHeader, 0, newData, 0, pngHeader.length);
                        System.arraycopy (buffer, 0, newData, pngHeader.length, buffer.length);
                        if (fc != null)
                        	fc.close();
                        if (in != null)
                        	in.close();
                        // The && keeps converted false once any file has failed, while later files
                        // are still processed.
                        converted = writer.writeFile("file:///e:/ola_png/"+path+".png", newData) && converted;
                    } else {
                        // Example: a 108-byte "a.dat.png" becomes a 100-byte file named "a.dat",
                        // reversing the branch above.
                        byte[] newData = new byte[(int)fileSize-pngHeader.length];
                        System.arraycopy (buffer, pngHeader.length, newData, 0, newData.length);
                        if (fc != null)
                        	fc.close();
                        if (in != null)
                        	in.close();
                        converted = writer.writeFile("file:///e:/ola_dat/"+path.substring(0,path.length()-4), newData) && converted;
                    }
        		}
        	} catch (Exception e) {
        		// A failure on one file marks the whole run as failed, but the loop goes on to the
        		// next file.
        		converted = false;
        	}
        }
        return converted;
    }
}
