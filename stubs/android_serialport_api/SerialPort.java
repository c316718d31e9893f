// Stand-in for android_serialport_api.SerialPort (a JNI serial-port library, not on Maven Central).
// It opens the device path as a plain file or pipe: writes go to it, reads wait for data as a serial
// read does. The system property ktvbox.serialPort, when set, replaces every device path.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private final FileOutputStream mFileOutputStream;
	private final FileInputStream mFileInputStream;
	private volatile boolean closed;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		device = new File(System.getProperty("ktvbox.serialPort", device.getPath()));
		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("No access to " + device);
		}
		mFileOutputStream = new FileOutputStream(device, true);
		mFileInputStream = new FileInputStream(device);
	}

	public InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// At the end of the file, wait for more data instead of returning -1.
				while (!closed) {
					int n = mFileInputStream.read(b, off, len);
					if (n > 0) {
						return n;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				throw new IOException("closed");
			}
		};
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		closed = true;
		try {
			mFileInputStream.close();
			mFileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
