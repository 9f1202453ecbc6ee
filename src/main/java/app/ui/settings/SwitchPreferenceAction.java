/*
 * A clickable node that passes its arguments unchanged to CatalogList and reports its checked
 * field as the checked semantics property. The field is read fresh on every applySemantics call,
 * so it must be assigned beforehand for the change to show.
 */
package app.ui.settings;

import clickable.CatalogList;
import clickable.CreateSessionContinuation;

import interaction.PolicyExecutor;

import semantics.SemanticsNode;
import semantics.SemanticsProperties;
import semantics.SemanticsPropertyReceiver;

import functions.Function0;

public final class SwitchPreferenceAction extends CatalogList {
    public boolean checked;

    public SwitchPreferenceAction(PolicyExecutor interactionSource, CreateSessionContinuation indication, boolean z, String str, SemanticsNode sc_flippedState, Function0 function0) {
        super(interactionSource, indication, z, str, sc_flippedState, function0);
    }

    @Override // clickable.CatalogList
    public final void applySemantics(SemanticsPropertyReceiver semanticsPropertyReceiver) {
        // Publishes the checked flag through SemanticsProperties.setChecked, using its value at
        // the time of this call.
        SemanticsProperties.setChecked(semanticsPropertyReceiver, this.checked);
    }
}
