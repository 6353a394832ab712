/*
 * Login reply whose response key holds a nested Response object, alongside a numeric code and an
 * error flag.
 */
package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
	@SerializedName("code")
	val code: Int? = null,
	@SerializedName("response")
	val response: Response? = null,
	@SerializedName("error")
	val error: Boolean? = null
)
