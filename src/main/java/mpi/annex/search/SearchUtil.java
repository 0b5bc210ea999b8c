/*
 * Gathers EAF files from a mix of paths, reads a file's lines and guesses a file's annotation
 * format. Directories are walked recursively, and files are kept only when their name ends in
 * ".eaf" in any case. The results are merged into a TreeSet of File, so they come back sorted by
 * pathname and without repeats. getAnnotationType reads the first two lines through readLines and
 * returns the same format codes the search servlet uses as transcription types.
 */
package mpi.annex.search;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class SearchUtil {
    private static Logger logger = Logger.getLogger("ANNEX.SearchUtil");
    
    /**
     * Splits the paths by whether they currently name a directory. Everything else, including
     * paths that do not exist, goes to the file list, where the static overload checks the
     * extension and existence.
     */
    public ArrayList getUniqueEAFFilesIn(ArrayList filesAndDirs) {
        ArrayList dirs = new ArrayList();
        ArrayList files = new ArrayList();
        for (int i=0; i<filesAndDirs.size(); i++) {
            if ((new File((String)filesAndDirs.get(i))).isDirectory()) {
                dirs.add(filesAndDirs.get(i));
            } else {
                files.add(filesAndDirs.get(i));
            }
        }
        return getUniqueEAFFilesIn(dirs, files);
    }
    
    public static ArrayList getUniqueEAFFilesIn(ArrayList dirs, ArrayList files) {
        // Only identical pathnames collapse, so a file given both directly and inside a listed
        // directory appears once.
        TreeSet resultSet = new TreeSet();
        for (int i=0; i<dirs.size(); i++) {
            File dir = new File((String)dirs.get(i));
            if (dir.exists() && dir.isDirectory() && dir.canRead()) {
                resultSet.addAll(getAllEafFilesUnder(dir));
            }
        }
        for (int i=0; i<files.size(); i++) {
            String fname = ((String)files.get(i));
            if (fname.toLowerCase().endsWith(".eaf")) {
                File f = new File(fname);
                if (f.exists() && f.canRead()) {
                    resultSet.add(f);
                }
            }
        }
        ArrayList result = new ArrayList();
        result.addAll(resultSet);
        return result;
    }

    public static ArrayList getAllEafFilesUnder(File dir) {
        ArrayList result = new ArrayList();
        // Every readable subdirectory is descended into. The order follows listFiles, and the
        // caller's TreeSet sorts the result.
        File[] filesAndDirs = dir.listFiles();
        for (int i=0; i<filesAndDirs.length; i++) {
            File f = filesAndDirs[i];
            if (f.isFile() && f.canRead()) {
                if (f.getName().toLowerCase().endsWith(".eaf")) {
                    result.add(f);
                }
            } else if (f.isDirectory() && f.canRead()) {
                result.addAll(getAllEafFilesUnder(f));
            }
        }
        return result;
    }
    
    public static String[] readLines(File file, String charset) throws Exception{
        // A null file yields one empty line, which getAnnotationType classifies as -1.
        String[] emptyLines = new String[1];
        emptyLines[0] = "";
        if (file == null) {
            return emptyLines;
        }

        FileInputStream fis = null;
        try {
            // ISO-8859-1 maps every byte to a character, so the default never fails to decode. A
            // decoder from newDecoder throws on malformed input for other charsets.
            Charset inputCharset = Charset.forName("ISO-8859-1"); //default charset
            if (charset != null) {
                inputCharset = Charset.forName(charset);
            }
            fis = new FileInputStream(file);
            FileChannel inputChannel = fis.getChannel(); 
            int fileSize = (int) inputChannel.size();
            MappedByteBuffer b = inputChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
            // The pattern accepts both LF and CRLF endings, and split drops trailing empty
            // strings. For example, "a\r\nb\n" gives ["a", "b"], and an empty file gives [""].
            String[] retLines = inputCharset.newDecoder().decode(b).toString().split("\r?\n");
            inputChannel.close();
            fis.close();
            return retLines;
        } catch (Exception e) {
            // The exception reaches the caller after the finally block has closed the stream.
            throw e;
        } finally {
            // Closing the stream closes its channel too, also when decode or map has thrown.
            if (fis != null) {
                fis.close();
            }
        }
    }
    
    public static int getAnnotationType(File file) {
        int result = -1;
        try {
            // The whole file is decoded as ISO-8859-1 even though only the first two lines are
            // examined.
            String[] lines = readLines(file, null);
            String line1 = null;
            String line2 = null;
            if (lines.length > 0) {
                line1 = lines[0];
            }
            if (lines.length > 1) {
                line2 = lines[1];
            }
            
            int ix1_eaf = -1;
            int ix1_shoebox = -1;
            int ix1_chat = -1;
            int ix1_xml = -1;
            if (line1 != null) {
                ix1_eaf = line1.indexOf("<ANNOTATION_DOCUMENT");
                ix1_shoebox = line1.indexOf("\\_sh");
                ix1_chat = line1.indexOf("@Begin");
                ix1_xml = line1.indexOf("<!DOCTYPE Trans");
            }
            
            int ix2_eaf = -1;
            int ix2_shoebox = -1;
            int ix2_chat = -1;
            int ix2_xml = -1;
            if (line2 != null) {
                ix2_eaf = line2.indexOf("ANNOTATION_DOCUMENT");
                ix2_shoebox = line2.indexOf("\\_sh");
                ix2_chat = line2.indexOf("@Begin");
                ix2_xml = line2.indexOf("<!DOCTYPE Trans");
            }
            if (ix1_eaf >= 0 || ix2_eaf >= 0) {
                result = 0;
            } else if (ix1_shoebox >= 0 || ix2_shoebox >= 0) {
                result = 2;
            } else if (ix1_chat >= 0 || ix2_chat >= 0) {
                result = 1;
            }
            
        } catch (Exception e) {
            // Any failure, such as an unreadable file, is logged at debug level and leaves the
            // result at -1.
            logger.debug(e.toString());
        }
        return result;
    }

}
