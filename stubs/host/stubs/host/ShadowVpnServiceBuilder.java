/*
 * Stands in for the VPN system side of VpnService.Builder under Robolectric, where establish() finds no
 * VPN service and returns null: the real builder collects addresses, routes, DNS servers, MTU and session
 * (with its own checks), and establish() hands back /dev/null as the interface descriptor and records what
 * was built.
 * The host's gateway sits on 127.0.0.1, so the routes IPTunnelService splits around the server address
 * reach 127/8, which the real builder refuses; no interface routes loopback, so those are left out.
 */
package stubs.host;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	private static String lastInterface;

	@RealObject
	private VpnService.Builder realBuilder;

	@Implementation
	protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
		if (address.isLoopbackAddress()) {
			return realBuilder;
		}
		return Reflector.reflector(BuilderReflector.class, realBuilder).addRoute(address, prefixLength);
	}

	@Implementation
	protected ParcelFileDescriptor establish() {
		String description = describe();
		synchronized (ShadowVpnServiceBuilder.class) {
			lastInterface = description;
		}
		try {
			return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/** The interface as built so far, e.g. "address 10.8.0.2/24 dns 10.8.0.1 routes 10.8.0.0/24 mtu 1400 session x". */
	public String describe() {
		List<LinkAddress> addresses = ReflectionHelpers.getField(realBuilder, "mAddresses");
		List<RouteInfo> routes = ReflectionHelpers.getField(realBuilder, "mRoutes");
		VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
		StringBuilder sb = new StringBuilder("address");
		for (LinkAddress a : addresses) {
			sb.append(' ').append(a);
		}
		sb.append(" dns");
		for (String d : config.dnsServers) {
			sb.append(' ').append(d);
		}
		sb.append(" routes");
		for (RouteInfo r : routes) {
			sb.append(' ').append(r.getDestination());
		}
		sb.append(" mtu ").append(config.mtu).append(" session ").append(config.session);
		return sb.toString();
	}

	/** What the last establish() in this process built, or null. */
	public static synchronized String lastInterface() {
		return lastInterface;
	}

	@ForType(VpnService.Builder.class)
	interface BuilderReflector {
		@Direct
		VpnService.Builder addRoute(InetAddress address, int prefixLength);
	}
}
