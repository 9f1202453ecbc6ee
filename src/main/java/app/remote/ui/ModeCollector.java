package app.remote.ui;

import app.core.types.Unit;
import app.flow.FlowStage;
import app.flow.ReminderFlowSource;
import app.flow.StateCollector;
import app.coroutines.Continuation;
import app.coroutines.intrinsics.CoroutineSingletons;

/**
 * Wraps the downstream collector in a MappingCollector chosen by mode before collecting from
 * upstream.
 */
public final class ModeCollector implements FlowStage {

   public final int mode;
	public final FlowStage upstream;

   public ModeCollector(ReminderFlowSource reminderFlowSource, int i) {
      this.mode = i;
      upstream = reminderFlowSource;
   }

   @Override
   public final Object collect(StateCollector stateCollector, Continuation continuation) {
      MappingCollector mappingCollector;
      // Only mode 0 selects MappingCollector mode 0. Any other value, negative included, selects
      // mode 1.
      switch (this.mode) {
         case 0:
            mappingCollector = new MappingCollector(stateCollector, 0);
            break;
         default:
            mappingCollector = new MappingCollector(stateCollector, 1);
            break;
      }
      Object result = upstream.collect(mappingCollector, continuation);
      // A suspension marker is passed through unchanged so the caller can resume later. Any other
      // result becomes Unit.
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }
}
