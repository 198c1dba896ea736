/*
 * Bean of gateway address, user name and password, with setters only; each field stays null until
 * its setter runs.
 */
package prirarix.android.bean;

/**
 * Gateway address and credentials handed out by UserLoginInterface.getUserLoginInfo.
 */
public class UserLoginInfo {
	private String gateway_ip;
	private String username;
	private String password;

	public void setGateway_ip(String gateway_ip) {
		this.gateway_ip = gateway_ip;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
