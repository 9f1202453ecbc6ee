/*
 * A clickable toggle node whose click action is built from the change callback and the initial
 * flag. It reports an On or Off toggle state from its enabled field. The label passed to
 * CatalogList is always null. The second boolean goes to CatalogList in the slot the other actions
 * use for their own flag.
 */
package app.ui.settings;

import snapshots.ArrayHolder;

import clickable.CatalogList;
import clickable.CreateSessionContinuation;

import interaction.PolicyExecutor;

import semantics.SemanticsNode;
import semantics.SemanticsKeys;
import semantics.SemanticsProperties;
import semantics.SemanticsProperty;
import semantics.SemanticsPropertyReceiver;

import functions.Function1;

import reflect.KProperty;

import state.ToggleState;

public final class SwitchPreferenceHandler extends CatalogList {
    public boolean enabled;
    public Function1 callback;
    public final ArrayHolder refresher;

    public SwitchPreferenceHandler(boolean z, PolicyExecutor interactionSource, CreateSessionContinuation indication, boolean z2, SemanticsNode sc_toggledIndeterminate, Function1 onCheckedChange) {
        // The click action wraps onCheckedChange together with the flag z. The enabled field is
        // then set from the same z, so the wrapper and the semantics begin from one value.
        super(interactionSource, indication, z2, null, sc_toggledIndeterminate, new AlipayPaymentContinuation(onCheckedChange, z, 0));
        this.enabled = z;
        this.callback = onCheckedChange;
        // Created once per node and tied to this instance through the this argument.
        this.refresher = new ArrayHolder(25, this);
    }

    @Override // clickable.CatalogList
    public final void applySemantics(SemanticsPropertyReceiver semanticsPropertyReceiver) {
        // Only On or Off can result here, never an indeterminate state: true maps to On and false
        // to Off.
        ToggleState toggleState = this.enabled ? ToggleState.On : ToggleState.Off;
        KProperty[] kPropertyArr = SemanticsProperties.properties;
        SemanticsProperty semanticsProperty = SemanticsKeys.TOGGLE_STATE;
        KProperty kProperty = SemanticsProperties.properties[22];
        semanticsProperty.set(semanticsPropertyReceiver, toggleState);
    }
}
