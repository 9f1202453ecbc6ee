package remote.session

import kotlinx.serialization.json.Json

/**
 * The codec of the host's protocol replies (TransferCoroutine decodes the transfer pages and capture sources with it).
 * Guess: strict like the other protocol parsers, so a reply with unknown keys fails.
 */
val protocolJson: Json = Json
