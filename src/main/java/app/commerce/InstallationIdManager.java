package app.commerce;

import e5.a_2;
import m5.j_2;

public final class InstallationIdManager {
    public static final InstallationIdCompanion Companion = new InstallationIdCompanion();
    /**
     * Only "inst_" plus exactly 32 lowercase hex digits matches; uppercase hex fails.
     */
    public static final j_2 ID_PATTERN = new j_2("^inst_[0-9a-f]{32}$");
    public final PreferenceReader reader;
    public final PreferenceWriter writer;
    public final a_2 idSupplier;
    /**
     * volatile, so a cached id is visible across threads.
     */
    public volatile String cachedId;

    public InstallationIdManager(PreferenceReader preferenceReader, PreferenceWriter preferenceWriter) {
        C5.O_2 generator = new C5.O_2(25);
        this.reader = preferenceReader;
        this.writer = preferenceWriter;
        this.idSupplier = generator;
    }
}
