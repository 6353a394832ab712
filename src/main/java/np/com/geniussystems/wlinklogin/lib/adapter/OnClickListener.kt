package np.com.geniussystems.wlinklogin.lib.adapter

/**
 * Interface for handling user selection
 */
interface OnClickListener {
    /**
     * Called when a user is selected
     * @param username The username of the selected user
     */
    fun onUserClick(username: String?)
}
