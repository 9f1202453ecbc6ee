/*
 * Posts the phone one-time-code grant to the account token endpoint as a form body, prefixing +86
 * to the given number and sending empty strings when the device name or app version is missing.
 */
package account

internal suspend fun AccountClient.phoneLoginTokenCoroutine(
    request: String,
    code: String,
    phoneNumber: String,
    device: ClientInfo,
) = httpClient.send(
    url = baseUrl + "/v1/account/phone-login/token",
    method = "POST",
    body = HttpUtils.formEncode(
        "grant_type" to "urn:example:params:oauth:grant-type:phone-otp",
        "request_id" to request,
        "code" to code,
        "phone_number" to "+86$phoneNumber",
        "client_instance_id" to device.clientInstanceId,
        "client_platform" to device.platform,
        "client_device_name" to device.deviceName.orEmpty(),
        "client_app_version" to device.appVersion.orEmpty(),
    ),
    contentType = HttpTransport.FORM,
)
