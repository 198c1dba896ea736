/*
 * Declares one callback that receives a login error message string.
 */
package lanrira.android;

public interface LoginCallback {

    void getLoginErrInfo(String err);
}
