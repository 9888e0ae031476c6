package mu.zz.bmsapplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Class which copies files */
public class FileUtils {

	/** Copy all of in to out, then close both */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			in.close();
			out.close();
		}
	}
}
