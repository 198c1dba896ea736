/*
 * Write-only holder for one login's details: user, last login address and time, forwarded,
 * received and sent counters, seconds online and a notice text. Every field keeps its default,
 * null or zero, until its setter runs.
 */
package lanrira.android;

/**
 * The gateway's login information for the current user, filled by LanriraActivity.parseLoginInfo.
 */
public class LoginInfo {
	private String userName;
	private String lastLoginIp;
	private String lastLoginTime;
	/**
	 * The three counters are longs, so values beyond the int limit of about 2.1 billion fit.
	 */
	private long forwardTotal;
	private int onLineSecond;
	private long recvIn;
	private long sendOut;
	private String notice;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setLastLoginIp(String lastLoginIp) {
		this.lastLoginIp = lastLoginIp;
	}

	public void setLastLoginTime(String lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public void setForwardTotal(long forwardTotal) {
		this.forwardTotal = forwardTotal;
	}

	public void setOnLineSecond(int onLineSecond) {
		this.onLineSecond = onLineSecond;
	}

	public void setRecvIn(long recvIn) {
		this.recvIn = recvIn;
	}

	public void setSendOut(long sendOut) {
		this.sendOut = sendOut;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}
}
