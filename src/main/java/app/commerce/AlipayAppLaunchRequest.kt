/*
 * Validates an Alipay app-pay order string for one order and derives its amount in minor units.
 * The constructor does all the work: it checks the order id and timestamp, splits the order string
 * into URL-decoded fields, and checks the fixed protocol fields. It then parses biz_content and
 * ties its trade number and amount to this request. Any failed check throws, so an instance exists
 * only for an order string that passed.
 */
package app.commerce

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLDecoder
import java.time.Instant

class AlipayAppLaunchRequest(
  val orderId: String,
  val orderString: String,
  val timestamp: String,
) {
  val amountMinor: Long

  init {
    require(Regex("^[0-9]{16}$").matches(""))
    require(Regex("").matches(orderId))
    // The timestamp must be an ISO-8601 instant after the epoch; Instant.parse throws on other
    // text.
    require(orderString.length in 1..16384 && Instant.parse(timestamp).toEpochMilli() > 0L)
    val fields = LinkedHashMap<String, String>()
    for (field in orderString.split(*charArrayOf())) {
      val parts = field.split(*charArrayOf(), limit = 2)
      // Every field needs a key and a value, and a repeated key is rejected rather than
      // overwritten.
      require(parts.size == 2 && !fields.containsKey(parts[0]))
      fields[parts[0]] = URLDecoder.decode(parts[1], "UTF-8")
    }
    require(
      fields["app_id"] == "" &&
        fields["method"] == "alipay.trade.app.pay" &&
        fields["sign_type"] == "RSA2" &&
        fields["charset"] == "utf-8",
    )
    // A missing biz_content throws IllegalStateException, and JSON that is not an object fails the
    // cast.
    val business = Json.parseToJsonElement(fields["biz_content"] ?: error("missing-alipay-order")) as JsonObject
    // Binds the payload to this request's orderId.
    require(business["out_trade_no"]?.jsonPrimitive?.contentOrNull == orderId)
    require(business["product_code"]?.jsonPrimitive?.contentOrNull == "QUICK_MSECURITY_PAY")
    if (business["currency"] != null) {
      require(business["currency"]?.jsonPrimitive?.contentOrNull == "")
    }
    // The amount must be a JSON string, not a bare number.
    val amountText = business["total_amount"]?.jsonPrimitive?.takeIf { it.isString }?.contentOrNull
      ?: throw IllegalArgumentException("missing-alipay-amount")
    require(Regex("").matches(amountText)) { "invalid-alipay-amount" }
    val parts = amountText.split(*charArrayOf())
// Whole units are multiplied by 100 and the fraction is padded right to two digits: a whole part
// of 12 with a fraction of 5 gives 1200 + 50 = 1250.
amountMinor = parts[0].toLong() * 100L + ((parts.getOrNull(1) ?: "").padEnd(2, '0').toLong())
    require(amountMinor > 0L) { "invalid-alipay-amount" }
  }

  /**
   * Compares only the three constructor values, since amountMinor follows from them.
   */
  override fun equals(other: Any?): Boolean {
  if (this === other) return true
  if (other !is AlipayAppLaunchRequest) return false
  if (orderId != other.orderId) return false
  if (orderString != other.orderString) return false
  if (timestamp != other.timestamp) return false
  return true
}

override fun hashCode(): Int {
  var result = orderId.hashCode()
  result = 31 * result + orderString.hashCode()
  result = 31 * result + timestamp.hashCode()
  return result
}

/**
 * Leaves out the order string and the timestamp.
 */
override fun toString(): String {
  return "AlipayAppLaunchRequest(orderId=$orderId, orderString=[redacted])"
}
}
