/*
 * Stands in for Android's LocalSocket under Robolectric: connect() opens a real Unix domain socket to the
 * path a ShadowLocalServerSocket listens on, so its descriptor works in native code.
 */
package stubs.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
	private SocketChannel channel;

	@Implementation
	protected void connect(LocalSocketAddress endpoint) throws IOException {
		if (channel != null) {
			throw new IOException("already connected");
		}
		channel = SocketChannel.open(UnixDomainSocketAddress.of(endpoint.getName()));
	}

	@Implementation
	protected FileDescriptor getFileDescriptor() {
		if (channel == null) {
			return null;
		}
		return HostFds.of(channel);
	}

	@Implementation
	protected void close() throws IOException {
		if (channel != null) {
			channel.close();
		}
	}
}
