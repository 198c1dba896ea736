/*
 * Stands in for Android's LocalServerSocket under Robolectric: a real listening Unix domain socket (a
 * socket file in the temp directory instead of the abstract namespace), so its descriptor works in
 * native code.
 */
package stubs.host;

import android.net.LocalServerSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
	private static final AtomicInteger count = new AtomicInteger();

	private ServerSocketChannel channel;
	private Path path;

	@Implementation
	protected void __constructor__(String name) throws IOException {
		path = Paths.get(System.getProperty("java.io.tmpdir"),
				name + "." + ProcessHandle.current().pid() + "." + count.incrementAndGet());
		Files.deleteIfExists(path);
		channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		channel.bind(UnixDomainSocketAddress.of(path));
		path.toFile().deleteOnExit();
	}

	@Implementation
	protected LocalSocketAddress getLocalSocketAddress() {
		return new LocalSocketAddress(path.toString(), LocalSocketAddress.Namespace.FILESYSTEM);
	}

	@Implementation
	protected FileDescriptor getFileDescriptor() {
		return HostFds.of(channel);
	}

	@Implementation
	protected void close() throws IOException {
		channel.close();
		Files.deleteIfExists(path);
	}
}
