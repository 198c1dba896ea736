/*
 * Stand-in for the RDP client library's manual bookmark: a desktop given by host name and account.
 */
package com.welnenia.freerdpcore.domain;

public class ManualBookmark extends BookmarkBase {
	private String hostname;
	private String username;
	private String domain;
	private ScreenSettings screenSettings = new ScreenSettings();
	private PerformanceFlags performanceFlags;

	public ManualBookmark() {
		type = TYPE_MANUAL;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public ScreenSettings getScreenSettings() {
		return screenSettings;
	}

	public void setScreenSettings(ScreenSettings screenSettings) {
		this.screenSettings = screenSettings;
	}

	public PerformanceFlags getPerformanceFlags() {
		return performanceFlags;
	}

	public void setPerformanceFlags(PerformanceFlags performanceFlags) {
		this.performanceFlags = performanceFlags;
	}
}
