/*
 * Stands in for the raw descriptor plumbing Android's framework does natively (LocalSocket,
 * ParcelFileDescriptor.dup): descriptor numbers of JDK channels and a real dup(2), through the JDK's
 * own sun.nio.ch helpers. Needs --add-opens java.base/sun.nio.ch=ALL-UNNAMED.
 */
package stubs.host;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.Channel;

final class HostFds {

	private HostFds() {
	}

	/** The channel's own descriptor (not a copy), for the shadows' getFileDescriptor, which throws nothing checked. */
	static FileDescriptor of(Channel channel) {
		try {
			return (FileDescriptor) call("sun.nio.ch.SelChImpl", "getFD", new Class<?>[0], channel);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static int number(FileDescriptor fd) throws IOException {
		return (Integer) call("sun.nio.ch.IOUtil", "fdVal", new Class<?>[] { FileDescriptor.class }, null, fd);
	}

	static FileDescriptor wrap(int fd) throws IOException {
		return (FileDescriptor) call("sun.nio.ch.IOUtil", "newFD", new Class<?>[] { int.class }, null, fd);
	}

	/** Leaves the number to its new owner: closing fd afterwards no longer closes it. */
	static void forget(FileDescriptor fd) throws IOException {
		call("sun.nio.ch.IOUtil", "setfdVal", new Class<?>[] { FileDescriptor.class, int.class }, null, fd, -1);
	}

	/** dup(2): a new descriptor number for the same open socket or file. */
	static int dup(int fd) throws IOException {
		return (Integer) call("sun.nio.ch.InheritedChannel", "dup", new Class<?>[] { int.class }, null, fd);
	}

	private static Object call(String className, String name, Class<?>[] types, Object target, Object... args)
			throws IOException {
		try {
			Method m = Class.forName(className).getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new IOException(e.getCause());
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IOException("JDK descriptor helper " + className + "." + name
					+ " unavailable (run with --add-opens java.base/sun.nio.ch=ALL-UNNAMED)", e);
		}
	}
}
