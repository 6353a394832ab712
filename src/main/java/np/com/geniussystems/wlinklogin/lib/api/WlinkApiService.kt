/*
 * Wraps the PIN request, PIN verify and token-validation endpoints, and sends the given token as a
 * Bearer header on each request. An empty token sends no Authorization header. Each method calls
 * getServiceInterface, which builds a new Retrofit and OkHttp client every time, so calls share no
 * client.
 */
package np.com.geniussystems.wlinklogin.lib.api

import retrofit2.Response

import np.com.geniussystems.wlinklogin.lib.api.model.LoginResponse
import np.com.geniussystems.wlinklogin.lib.api.model.PinRequestBody
import np.com.geniussystems.wlinklogin.lib.api.model.PinRequestResponse
import np.com.geniussystems.wlinklogin.lib.api.model.PinVerifyBody
import np.com.geniussystems.wlinklogin.lib.api.model.ValidateTokenResponse

class WlinkApiService(baseURL: String, token: String) :
    ApiBaseService(baseURL, token) {

    suspend fun pinRequest(
        appId: String,
        clientIdentifier: String,
        sdkVersion: String,
        body: PinRequestBody
    ): Response<PinRequestResponse> {
        // The arguments are passed by name, so they map to appid, client_identifier and
        // sdk_version.
        return getServiceInterface().pinRequest(
            appId = appId,
            clientIdentifier = clientIdentifier,
            sdkVersion = sdkVersion,
            body = body
        )
    }

    suspend fun pinVerify(
        appId: String,
        clientIdentifier: String,
        sdkVersion: String,
        body: PinVerifyBody
    ): Response<LoginResponse> {
        return getServiceInterface().pinVerify(
            appId = appId,
            clientIdentifier = clientIdentifier,
            sdkVersion = sdkVersion,
            body = body
        )
    }

    suspend fun validateToken(
        appId: String,
        clientIdentifier: String
    ): Response<ValidateTokenResponse> {
        // Unlike the PIN calls, this sends only appid and client_identifier, with no sdk_version.
        return getServiceInterface().validateToken(
            appId = appId,
            clientIdentifier = clientIdentifier
        )
    }
}
