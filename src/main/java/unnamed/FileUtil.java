package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtil
{
	/** The whole file; IOException when it can't be read or holds more than maxBytes. */
	public static byte[] readFile(String path, long maxBytes) throws IOException
	{
		File file = new File(path);
		if (file.length() > maxBytes)
			throw new IOException(path + " is larger than " + maxBytes + " bytes");
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			in.readFully(data);
		}
		return data;
	}
}
