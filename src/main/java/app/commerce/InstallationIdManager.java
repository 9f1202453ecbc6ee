/*
 * Holds the parts used for an installation id: a preference reader and writer, a supplier of fresh
 * ids and a volatile cache. ID_PATTERN fixes the accepted shape, "inst_" plus 32 lowercase hex
 * digits. The constructor only wires the parts together and leaves cachedId null.
 */
package app.commerce;

import java.util.UUID;
import kotlin.jvm.functions.Function0;
import kotlin.text.Regex;

public final class InstallationIdManager {
    public static final InstallationIdCompanion Companion = new InstallationIdCompanion();
    public static final Regex ID_PATTERN = new Regex("^inst_[0-9a-f]{32}$");
    public final PreferenceReader reader;
    public final PreferenceWriter writer;
    public final Function0<String> idSupplier;
    /**
     * Volatile so an id cached on one thread is visible to others.
     */
    public volatile String cachedId;

    public InstallationIdManager(PreferenceReader preferenceReader, PreferenceWriter preferenceWriter) {
        // A fresh id: "inst_" and the 32 lowercase hex digits of a random UUID, as ID_PATTERN asks.
        Function0<String> generator = () -> "inst_" + UUID.randomUUID().toString().replace("-", "");
        this.reader = preferenceReader;
        this.writer = preferenceWriter;
        this.idSupplier = generator;
    }
}
