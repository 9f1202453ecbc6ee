/*
 * Holds a snapshot of an account's device directory at one revision.
 */
package app.account

data class AccountDirectoryCheckpoint(
  val schemaVersion: Int,
  val accountId: String,
  val revision: Long,
  val generatedAt: String,
  val presentDeviceIds: List<String>,
  val knownDevices: List<AccountDirectoryDeviceCheckpoint>,
)
