package app.session;

import app.collections.ListUtils;
import app.collections.SampleList;
import app.json.JsonList;
import app.json.JsonRecordBuilder;
import app.jsondsl.JsonFields;
import java.io.File;

/**
 * Collects samples bound to one file. monitor is per report, while sharedLock is shared by every
 * instance.
 */
public final class SampleReport {

    public static final SampleReportCompanion Companion = new SampleReportCompanion();

    public static Object instance;

    public static final Object sharedLock = new Object();

    public final Object monitor = new Object();
    public final SampleList samples = new SampleList();
    public final File file;

    public SampleReport(File file) {
        this.file = file;
    }

    /** Serializes the recorded samples as a JSON report. */
    public static final String toJson(SampleReport report) {
        // Every report carries the same fixed header fields; only the samples array varies.
        JsonRecordBuilder builder = new JsonRecordBuilder(0);
        JsonFields.put(builder, "schemaVersion", 1);
        JsonFields.put(builder, "candidateId", "codow-1038-release-20261202.292");
        // This is always false; nothing in this method measures it.
        JsonFields.put(builder, "physicalPresentationMeasured", Boolean.FALSE);
        builder.put(new JsonList(ListUtils.toList(report.samples)), "samples");
        return builder.build().toString();
    }
}
