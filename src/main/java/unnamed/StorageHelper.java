/*
 * Turns a store key into a flat file name, then checks for or opens the matching .dat file
 * directly under the activity's files directory.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Maps a store key to its file in the activity's files folder. RecordStore writes
 * fileNameFor(key) + ".dat" itself; fileExists and openFile take the bare key and look at that same
 * file.
 */
public final class StorageHelper {
   public static String fileNameFor(String key) {
      // Replacing separators keeps a key such as a/b as the single file a_b in the files folder
      // instead of a path into a subfolder.
      return key.replace(File.separatorChar, '_');
   }

   private static File fileFor(String key) {
      return new File(ActivityHolder.getActivity().getFilesDir(), fileNameFor(key) + ".dat");
   }

   public static boolean fileExists(String key) {
      return fileFor(key).exists();
   }

   public static InputStream openFile(String key) throws Exception {
      return new FileInputStream(fileFor(key));
   }
}
