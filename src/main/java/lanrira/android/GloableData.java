package lanrira.android;

public class GloableData {
    /**
     * Lanrira.stateChange writes this, and Lanrira.doVpnLogout compares it with "5".
     */
    public static String lanriraState;   //0--stop	1--start init	2--get cookie	3---get start res4--login	5--success	6--error	7--bad lanrira server ip
    public static String staticPostUrl=null;

    /**
     * Set by the Lanrira(Context) constructor; the no-arg constructor leaves it unchanged.
     */
    public static LanriraStateCallback lanriraStateCallback;

}
