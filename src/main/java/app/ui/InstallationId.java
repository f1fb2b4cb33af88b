/*
 * Gives the app a random identifier that is created once and stored in a file in the app's private
 * files directory. The identifier is then cached in a static field for later calls.
 */
package app.ui;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
  private static String sID = null;

  /**
   * Synchronized so concurrent first calls cannot both write the file; any I/O failure is rethrown
   * unchecked and leaves the cache null, so the next call tries again.
   */
  public synchronized static String getInstallationId(Context context) {
       if (sID == null) { 
           File installation = new File(context.getFilesDir(), "INSTALLATION");
               try {
					if (!installation.exists()) {
					   writeIdFile(installation);
					}
				
					sID = readIdFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
       }
       return sID;
  }

  private static String readIdFile(File installation) throws IOException {
      RandomAccessFile f = new RandomAccessFile(installation, "r");
      byte[] bytes = new byte[(int) f.length()];
      f.readFully(bytes);
      f.close();
      return new String(bytes);
  }

  private static void writeIdFile(File installation) throws IOException {
      FileOutputStream out = new FileOutputStream(installation);
      try {
          String id = UUID.randomUUID().toString();
          out.write(id.getBytes());
      } finally {
          out.close();
      }
  }
}
