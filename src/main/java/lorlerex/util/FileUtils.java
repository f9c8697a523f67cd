/*
 * Stream helpers for copying, locating and reading files. getStream looks first on the file system
 * and then on the classpath, while sendData reads only from the classpath and copies raw bytes to
 * an output stream. copyStream turns each byte into one char without any charset decoding, whereas
 * toString decodes the input as UTF-8.
 */
package lorlerex.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class FileUtils {

    //--------------------------------------------------------------------------
    public static void copyStream(InputStream in, Writer out) throws IOException {
        byte[] b1 = new byte[4096];
        char[] b2 = new char[4096];
        int len;
        while((len = in.read(b1)) != -1) {
            // Each byte becomes the char of the same code 0 to 255, e.g. 0xE9 becomes U+00E9; b2
            // has the same size as b1, so len always fits.
            for (int i=0; i<len; i++)
                b2[i] = (char)(b1[i] & 0xFF);
            // The writer is neither flushed nor closed here; copyCloseStream does the closing.
            out.write(b2, 0, len);
        }
    }

    //--------------------------------------------------------------------------
    public static void copyCloseStream(InputStream in, Writer out) throws IOException {
        // Both streams are closed, even if the copy throws.
        try {
            copyStream(in, out);
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    //--------------------------------------------------------------------------
    public static InputStream getStream(String file) throws IOException {
        if (file==null || file.length() == 0) {
            throw new IllegalArgumentException("nom de fichier absent");
        }

        InputStream istr = null;
        // Tests du document sur le système de fichier
        File fDoc = new File(file);
        // A path naming an existing file wins over a classpath resource of the same name.
        if (fDoc.isFile()) {
            istr = new BufferedInputStream( new FileInputStream(fDoc));
        }
        else {
            // Document à aller chercher dans le classpath
            istr = FileUtils.class.getResourceAsStream(file);
        }
        // Null is returned when neither a file nor a resource is found; a classpath name without a
        // leading slash is resolved relative to this class's package.
        return istr;
    }

    //--------------------------------------------------------------------------
    public static void sendData(String doc, OutputStream outstr) throws IOException {
        InputStream instr;
        // ouverture du flux de lecture
        instr = FileUtils.class.getResourceAsStream(doc);
        // Unlike getStream, a missing resource is reported as FileNotFoundException instead of
        // null.
        if(instr == null)
            throw new FileNotFoundException("fichier non trouvé ["+doc+"]");
        try {
            byte[] tmpByte = new byte[200];
            int cnt = 0;
            // Copies in 200-byte chunks until end of stream; outstr is left open for the caller.
            while((cnt = instr.read(tmpByte)) !=  -1) {
                outstr.write(tmpByte, 0, cnt);
            }
        }
        catch(IOException e) {
            throw new IOException("erreur de lecture ["+doc+"] : "+e.getMessage());
        }
        finally {
            instr.close();
        }
    }

    //--------------------------------------------------------------------------
    public static void close(InputStream istr) throws IOException {
        istr.close();
        istr = null;
    }

    //--------------------------------------------------------------------------
    public static String toString(InputStream istr) throws IOException {
        StringBuffer buf = new StringBuffer();
        int len;
        // Decodes as UTF-8 and appends one char at a time.
        Reader in  = new BufferedReader(new InputStreamReader(istr, "UTF-8"));
        try {
            while((len=in.read()) != -1) {
                buf.append((char)len);
            }
        } finally {
            // Closing the reader also closes istr, so the caller must not reuse it.
            in.close();
        }
        return buf.toString();
    }
}
