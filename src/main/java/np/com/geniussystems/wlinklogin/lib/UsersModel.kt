package np.com.geniussystems.wlinklogin.lib

/**
 * Data class representing user information
 * Contains both full name and username for each user
 *
 * @property fullName The display name of the user
 * @property username The login username of the user
 */
data class UsersModel(val fullName: String, val username: String)
