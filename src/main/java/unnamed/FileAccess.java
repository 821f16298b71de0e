/*
 * Opens a device connection for a URL through MIDPDevice, always passing the READ_WRITE mode
 * constant.
 */
package unnamed;

import java.io.IOException;

import org.meteoroid.plugin.device.MIDPDevice;

public final class FileAccess
{
	public static final int READ = 1;
	public static final int READ_WRITE = 3;
	public static final int WRITE = 2;

	public static DeviceConnection openFile(String url)	throws IOException
	{
		return MIDPDevice.a(url, READ_WRITE, true);
	}
}
