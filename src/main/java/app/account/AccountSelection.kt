package app.account

/**
 * Presence status of a directory device, as the account service writes it.
 */
enum class AccountSelection(val value: String) {
    ONLINE("online"),
    OFFLINE("offline"),
    UNKNOWN("unknown");

    companion object {
        val all: List<AccountSelection> = entries
    }
}
