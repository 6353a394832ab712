/*
 * Error reply whose response is a nested LoginResponse2 object, with @field: placing each
 * annotation on the backing field that Gson reads.
 */
package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName

data class LoginErrorResponse2(

	@field:SerializedName("code")
	val code: Int? = null,

	@field:SerializedName("response")
	val response: LoginResponse2? = null,

	@field:SerializedName("error")
	val error: Boolean? = null
)
