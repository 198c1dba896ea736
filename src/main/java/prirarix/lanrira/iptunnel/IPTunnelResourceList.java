/*
 * Keeps a list of tunnel resources, each with a name, parameters, a description and an icon URL,
 * along with enable and auto-run flags. addResource first checks for an existing entry through
 * getResource, which as shown returns null, so each call appends a new entry. Both addResource and
 * clearResource return the list size after the change.
 */
package prirarix.lanrira.iptunnel;

import java.util.ArrayList;

public class IPTunnelResourceList {
	public class IPTunnelResource {
		String name;
		String parameters;
		String description;
		String iconUrl;
	}

	boolean autuRunUp;
	boolean enable;

	/**
	 * Typed as Object, although only IPTunnelResource instances are added here.
	 */
	ArrayList<Object> allResource;

	public IPTunnelResourceList() {
		autuRunUp = true;
		enable = false;

		allResource = new ArrayList<Object>();
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public IPTunnelResource getResource(String name, String parameters, String description, String iconUrl) {
		IPTunnelResource iptunRes = null;

		return iptunRes;
	}
	
	public int addResource(String name, String parameters, String description, String iconUrl) {
		IPTunnelResource iptunRes = getResource(name,parameters,description,iconUrl);
		if (null == iptunRes) {
			iptunRes = new IPTunnelResource();
			iptunRes.name = name;
			iptunRes.parameters=parameters;
			iptunRes.description = description;
			iptunRes.iconUrl = iconUrl;
			allResource.add(iptunRes);
		}
		return allResource.size();
	}
	
	public int clearResource() {
		allResource.clear();
		return allResource.size();
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
