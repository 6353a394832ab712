/*
 * Holds the claims of a decoded JWT payload for Gson: each JSON key named in @SerializedName fills
 * a nullable field, which stays null when the key is absent, and user_list becomes a list of User
 * objects.
 */
package np.com.geniussystems.wlinklogin.lib.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class JwtDecodeModel {

    /**
     * iat, exp and nbf are JWT timestamps in seconds since the epoch, held here as Int.
     */
    @SerializedName("iat")
    @Expose
    var iat: Int? = null
    @SerializedName("exp")
    @Expose
    var exp: Int? = null
    @SerializedName("iss")
    @Expose
    var iss: String? = null
    @SerializedName("jti")
    @Expose
    var jti: String? = null
    @SerializedName("nbf")
    @Expose
    var nbf: Int? = null
    @SerializedName("sub")
    @Expose
    var sub: Int? = null
    @SerializedName("prv")
    @Expose
    var prv: String? = null
    @SerializedName("cell_number")
    @Expose
    var cellNumber: Long? = null
    @SerializedName("client_identifier")
    @Expose
    var clientIdentifier: String? = null
    @SerializedName("sdk_version")
    @Expose
    var sdkVersion: String? = null
    @SerializedName("user_list")
    @Expose
    var userList: List<User>? = null

}
