/*
 * A clickable node that passes its interaction source, indication, flag, label, semantics node and
 * click action to CatalogList. It publishes its own ToggleState as the toggle-state semantics
 * property. The state field is read each time semantics are applied, so whoever assigns it must do
 * so before semantics are next built for the change to appear.
 */
package app.ui.settings;

import clickable.CatalogList;
import clickable.CreateSessionContinuation;

import interaction.PolicyExecutor;

import semantics.SemanticsNode;
import semantics.SemanticsKeys;
import semantics.SemanticsProperties;
import semantics.SemanticsProperty;
import semantics.SemanticsPropertyReceiver;

import functions.Function0;

import reflect.KProperty;

import state.ToggleState;

public final class StatePreferenceAction extends CatalogList {
    /**
     * Mutable and not set by the constructor. applySemantics copies whatever value it holds at
     * that moment into the semantics.
     */
    public ToggleState state;

    public StatePreferenceAction(PolicyExecutor interactionSource, CreateSessionContinuation indication, boolean z, String str, SemanticsNode sc_triState, Function0 function0) {
        super(interactionSource, indication, z, str, sc_triState, function0);
    }

    @Override // clickable.CatalogList
    public final void applySemantics(SemanticsPropertyReceiver semanticsPropertyReceiver) {
        ToggleState toggleState = this.state;
        KProperty[] kPropertyArr = SemanticsProperties.properties;
        SemanticsProperty semanticsProperty = SemanticsKeys.TOGGLE_STATE;
        KProperty kProperty = SemanticsProperties.properties[22];
        // Writes the current state under the TOGGLE_STATE key on the receiver.
        semanticsProperty.set(semanticsPropertyReceiver, toggleState);
    }
}
