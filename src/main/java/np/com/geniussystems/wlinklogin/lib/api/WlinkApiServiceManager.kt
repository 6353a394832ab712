/*
 * Forwards PIN request, PIN verify and token validation to a WlinkApiService without adding logic.
 * Responses come back untouched, so callers must check the status and body themselves. Network
 * errors and the 20-second timeouts set in ApiBaseService surface as exceptions from these suspend
 * calls.
 */
package np.com.geniussystems.wlinklogin.lib.api

import retrofit2.Response

import np.com.geniussystems.wlinklogin.lib.api.model.LoginResponse
import np.com.geniussystems.wlinklogin.lib.api.model.PinRequestBody
import np.com.geniussystems.wlinklogin.lib.api.model.PinRequestResponse
import np.com.geniussystems.wlinklogin.lib.api.model.PinVerifyBody
import np.com.geniussystems.wlinklogin.lib.api.model.ValidateTokenResponse

class WlinkApiServiceManager(private val apiService: WlinkApiService) {

    /**
     * Same as pinRequest; the JSON body goes with the three query parameters.
     */
    suspend fun requestPin(
        appId: String,
        clientIdentifier: String,
        sdkVersion: String,
        body: PinRequestBody
    ): Response<PinRequestResponse> {
        return apiService.pinRequest(
            appId = appId,
            clientIdentifier = clientIdentifier,
            sdkVersion = sdkVersion,
            body = body
        )
    }

    /**
     * Returns the login response from the verify endpoint, which is successful or not as reported
     * by the server.
     */
    suspend fun verifyPin(
        appId: String,
        clientIdentifier: String,
        sdkVersion: String,
        body: PinVerifyBody
    ): Response<LoginResponse> {
        return apiService.pinVerify(
            appId = appId,
            clientIdentifier = clientIdentifier,
            sdkVersion = sdkVersion,
            body = body
        )
    }

    /**
     * Needs a WlinkApiService built with a non-empty token for the Bearer header to be sent.
     */
    suspend fun validateToken(
        appId: String,
        clientIdentifier: String
    ): Response<ValidateTokenResponse> {
        return apiService.validateToken(
            appId = appId,
            clientIdentifier = clientIdentifier
        )
    }
}
