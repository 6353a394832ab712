/*
 * Receives sign-on results: token and username, or an optional error message.
 */
package np.com.geniussystems.wlinklogin.lib

interface SingleSignOnCallback {

    fun onLoginSuccess(token:String? ,username:String?)

    fun onLoginError(message:String?)
}
