package app.remote.ui

/** The payment providers that the account may use (PaymentGateway asks for Alipay and WeChat capabilities). */
enum class PaymentProviderKind { ALIPAY, WECHAT }

/** Why the last connection failed; no code names a kind yet, so the state holds null. */
enum class RemoteErrorKind

/** One video tier of a remote PC as the quality menu shows it; nothing reads a member yet. */
class RemoteVideoTierUiState

/** One local file picked to send to the remote PC; nothing reads a member yet. */
class RemoteTransferLocalItemUiModel

/** How a listed device is reached (DevicePresenceUi.kind): on the LAN or through the public relay ("lan", "public"). */
enum class RouteType { LAN, PUBLIC }

/** The SMS verification that removing a login device or deleting the account asks for: send the code, then enter it. */
enum class VerificationStep { SEND, CODE }

/** What the SMS verification confirms. */
enum class VerificationPurpose { REMOVE_DEVICE, DELETE_ACCOUNT }
