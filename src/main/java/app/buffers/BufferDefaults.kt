package app.buffers

/** Defaults of the sample buffers; [SampleWindow][app.session.SampleWindow] reads it so that it is initialized. */
object BufferDefaults {
    /** The value a fresh buffer slot starts with. */
    @JvmField
    val initialValue = 0
}
