/*
 * Resume point for MappingCollector.emit: invokeSuspend stores the resumed value, sets the sign
 * bit of label and calls emit on the held collector with null and this object.
 */
package app.remote.ui;

public final class EmitContinuation extends X4.c_2 {

    public final MappingCollector collector;

    public int label;
    public Object value;

    public EmitContinuation(MappingCollector mappingCollector, V4.Continuation continuation) {
        super(continuation);
        this.collector = mappingCollector;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        this.label |= Integer.MIN_VALUE;
        return this.collector.emit(null, this);
    }
}
