/*
 * Declares the Retrofit endpoints used by the API services. The paths are relative, so they
 * resolve under the base URL given to ApiBaseService. Each call returns Response, so non-2xx
 * statuses come back as values, while network failures throw.
 */
package np.com.geniussystems.wlinklogin.lib.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import np.com.geniussystems.wlinklogin.lib.api.model.ClientTokenRequestBody
import np.com.geniussystems.wlinklogin.lib.api.model.ClientTokenResponse
import np.com.geniussystems.wlinklogin.lib.api.model.LoginResponse
import np.com.geniussystems.wlinklogin.lib.api.model.PinRequestBody
import np.com.geniussystems.wlinklogin.lib.api.model.PinRequestResponse
import np.com.geniussystems.wlinklogin.lib.api.model.PinVerifyBody
import np.com.geniussystems.wlinklogin.lib.api.model.ValidateTokenResponse

interface IApiService {

    /**
     * The body is serialized to JSON by the Gson converter, and no query parameters are sent.
     */
    @POST("third-party/subscriber/v1/subscribers")
    suspend fun clientToken(
        @Body body: ClientTokenRequestBody
    ): Response<ClientTokenResponse>

    /**
     * The three values go out as the appid, client_identifier and sdk_version query parameters
     * alongside the JSON body.
     */
    @POST("custmobileapp/Handler/v1/integration/cctv/register")
    suspend fun pinRequest(
        @Query("appid")appId: String,
        @Query("client_identifier")clientIdentifier: String,
        @Query("sdk_version")sdkVersion: String,
        @Body body: PinRequestBody
    ): Response<PinRequestResponse>

    @POST("custmobileapp/Handler/v1/integration/cctv/login")
    suspend fun pinVerify(
        @Query("appid")appId: String,
        @Query("client_identifier")clientIdentifier: String,
        @Query("sdk_version")sdkVersion: String,
        @Body body: PinVerifyBody
    ): Response<LoginResponse>

    /**
     * This GET has no body, and the caller is identified by the Bearer header that ApiBaseService
     * adds when its token is non-empty.
     */
    @GET("custmobileapp/Handler/v1/integration/cctv/validate-with-worldlink-token")
    suspend fun validateToken(
        @Query("appid")appId: String,
        @Query("client_identifier")clientIdentifier: String
    ): Response<ValidateTokenResponse>
}
