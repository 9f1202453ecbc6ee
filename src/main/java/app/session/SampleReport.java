/*
 * Holds a queue of JSON sample objects tied to a file and turns them into one JSON report string.
 * The report has three fixed header fields, followed by the samples as an array.
 */
package app.session;

import java.io.File;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElementBuildersKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

public final class SampleReport {

    public static Object instance;

    public static final Object sharedLock = new Object();

    public final Object monitor = new Object();
    public final ArrayDeque<JsonObject> samples = new ArrayDeque<>();
    public final File file;

    public SampleReport(File file) {
        this.file = file;
    }

    /** Serializes the recorded samples as a JSON report. */
    public static final String toJson(SampleReport report) {
        JsonObjectBuilder builder = new JsonObjectBuilder();
        // Fixed header values: schema version 1, a constant candidate id, and
        // physicalPresentationMeasured set to false.
        JsonElementBuildersKt.put(builder, "schemaVersion", 1);
        JsonElementBuildersKt.put(builder, "candidateId", "codow-1038-release-20261202.292");
        JsonElementBuildersKt.put(builder, "physicalPresentationMeasured", Boolean.FALSE);
        // toList copies the queue into a new list, so the array holds the samples as they were at
        // this call.
        builder.put("samples", new JsonArray(CollectionsKt.toList(report.samples)));
        return builder.build().toString();
    }
}
