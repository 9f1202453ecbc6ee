/*
 * Holds the host and concurrent-session limits tied to one entitlement code, compared by value.
 */
package app.commerce

class MobileCommerceResourcePolicy(val maxHosts: Long, val entitlementCode: String, val maxConcurrentRemoteSessions: Long) {
  /**
   * Compares all three properties, the same fields that hashCode combines, so equal policies hash
   * alike.
   */
  override fun equals(other: Any?): Boolean {
  if (this === other) return true
  if (other !is MobileCommerceResourcePolicy) return false
  if (entitlementCode != other.entitlementCode) return false
  if (maxHosts != other.maxHosts) return false
  if (maxConcurrentRemoteSessions != other.maxConcurrentRemoteSessions) return false
  return true
}

override fun hashCode(): Int {
  var result = entitlementCode.hashCode()
  result = 31 * result + maxHosts.hashCode()
  result = 31 * result + maxConcurrentRemoteSessions.hashCode()
  return result
}

override fun toString(): String {
  return "MobileCommerceResourcePolicy(entitlementCode=$entitlementCode, maxHosts=$maxHosts, maxConcurrentRemoteSessions=$maxConcurrentRemoteSessions)"
}
}
