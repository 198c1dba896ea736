package lanrira.android;

/**
 * Lanrira.stateChange calls this on every registered callback, in registration order.
 */
public interface PrirarixLanriraCallback {
	
	/**
	 * Receives the LANRIRA state changes.
	 */
    void vpnNetInfo(String result);
}
