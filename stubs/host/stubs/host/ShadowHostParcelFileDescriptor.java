/*
 * Stands in for ParcelFileDescriptor's raw descriptor calls under Robolectric: dup(FileDescriptor) is a
 * real dup(2) of any descriptor (Robolectric's own shadow copies file contents, which fails for sockets),
 * getFd() gives the real number and detachFd() hands it over (the real one needs libcore's fdsan).
 * Everything else stays with Robolectric's shadow.
 */
package stubs.host;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowHostParcelFileDescriptor extends ShadowParcelFileDescriptor {
	@RealObject
	private ParcelFileDescriptor realPfd;

	@Implementation
	protected static ParcelFileDescriptor dup(FileDescriptor orig) throws IOException {
		return new ParcelFileDescriptor(HostFds.wrap(HostFds.dup(HostFds.number(orig))));
	}

	@Implementation
	protected int getFd() {
		try {
			int fd = HostFds.number(realPfd.getFileDescriptor());
			if (fd < 0) {
				throw new IllegalStateException("Already closed");
			}
			return fd;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected int detachFd() {
		int fd = getFd();
		try {
			HostFds.forget(realPfd.getFileDescriptor());
			realPfd.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return fd;
	}
}
