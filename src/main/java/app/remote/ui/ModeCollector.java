/*
 * Flow that collects its upstream through a MappingCollector wrapping the downstream collector,
 * and reports either suspension or Unit.
 */
package app.remote.ui;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class ModeCollector implements Flow {

   public final int mode;
	public final Flow upstream;

   public ModeCollector(Flow reminderFlowSource, int i) {
      this.mode = i;
      upstream = reminderFlowSource;
   }

   @Override
   public final Object collect(FlowCollector stateCollector, Continuation continuation) {
      MappingCollector mappingCollector;
      // Mode 0 selects MappingCollector variant 0, and every other value, including negatives,
      // selects variant 1.
      switch (this.mode) {
         case 0:
            mappingCollector = new MappingCollector(stateCollector, 0);
            break;
         default:
            mappingCollector = new MappingCollector(stateCollector, 1);
            break;
      }
      Object result = upstream.collect(mappingCollector, continuation);
      // COROUTINE_SUSPENDED is passed through so the caller suspends. Any other result from
      // upstream is replaced by Unit.
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }
}
