/*
 * Builds, once at class initialization, int tables indexed by enum ordinal whose entries are
 * 1-based case numbers, with 0 meaning no case. The public field keeps the ReminderDeliveryGate
 * table, so a switch reads $SwitchMap$b3$e0_2[gate.ordinal()] and branches on 1 to 5. The tables
 * for the other enums are built in locals within the same static block.
 */
package app.remote.ui;

import com.obdavan.remote.controller.reminder.ReminderDeliveryGate;

// Ordinal lookup tables used by switch statements over enums.
public abstract class EnumSwitchMaps {
    /**
     * READY maps to 1 and OFF to 5; any gate constant without an entry reads 0.
     */
    public static final int[] $SwitchMap$b3$e0_2;

    static {
        // Sized by values().length so that every ordinal has a slot; entries that are not written
        // stay 0.
        int[] accountStateMap = new int[account.AccountState.values().length];
        try {
            accountStateMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // Reading the constant is the step that can raise NoSuchFieldError; the slot written
            // is the fixed index 4, not that constant's ordinal. Fixed indices need the enum to
            // have at least that many constants, because an ArrayIndexOutOfBoundsException is not
            // caught and would fail class initialization.
            account.AccountState signedOut = account.AccountState.SIGNED_OUT;
            accountStateMap[4] = 2;
        } catch (NoSuchFieldError e) {}
        // Here each slot comes from the constant's own ordinal, so reordering ReminderDeliveryGate
        // still keeps READY at 1, SERVICE_UNAVAILABLE at 2 and so on.
        int[] reminderGateMap = new int[ReminderDeliveryGate.values().length];
        try {
            // Each write has its own try, so a constant missing at run time leaves only its own
            // slot at 0 and the other entries are still filled.
            reminderGateMap[ReminderDeliveryGate.READY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            reminderGateMap[ReminderDeliveryGate.SERVICE_UNAVAILABLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            reminderGateMap[ReminderDeliveryGate.PERMISSION_REQUIRED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            reminderGateMap[ReminderDeliveryGate.CONSENT_REQUIRED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            reminderGateMap[ReminderDeliveryGate.OFF.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // Assigned only after all five writes, so the field always refers to the finished table.
        $SwitchMap$b3$e0_2 = reminderGateMap;
        int[] recoveryActionMap = new int[recovery.RecoveryAction.values().length];
        try {
            recoveryActionMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            recovery.RecoveryAction continueRecovery = recovery.RecoveryAction.CONTINUE_RECOVERY;
            recoveryActionMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            recovery.RecoveryAction continueRecovery = recovery.RecoveryAction.CONTINUE_RECOVERY;
            recoveryActionMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            recovery.RecoveryAction continueRecovery = recovery.RecoveryAction.CONTINUE_RECOVERY;
            recoveryActionMap[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            recovery.RecoveryAction continueRecovery = recovery.RecoveryAction.CONTINUE_RECOVERY;
            recoveryActionMap[4] = 5;
        } catch (NoSuchFieldError e) {}
        // Ordinal 3 is written before 1 and 2; the case number depends only on the index, so the
        // order of the writes does not matter.
        int[] deviceScopeMap = new int[DeviceScope.values().length];
        try {
            deviceScopeMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            DeviceScope currentDevice = DeviceScope.CURRENT_DEVICE;
            deviceScopeMap[3] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            DeviceScope currentDevice = DeviceScope.CURRENT_DEVICE;
            deviceScopeMap[1] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            DeviceScope currentDevice = DeviceScope.CURRENT_DEVICE;
            deviceScopeMap[2] = 4;
        } catch (NoSuchFieldError e) {}
        // Case numbers need not follow ordinal order: ordinal 1 gets case 1, ordinal 2 gets case 2
        // and ordinal 0 gets case 3.
        int[] commandModeMap = new int[CommandMode.values().length];
        try {
            commandModeMap[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CommandMode execute = CommandMode.EXECUTE;
            commandModeMap[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CommandMode execute = CommandMode.EXECUTE;
            commandModeMap[0] = 3;
        } catch (NoSuchFieldError e) {}
        int[] controlModeMap = new int[ControlMode.values().length];
        try {
            controlModeMap[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ControlMode[] controlModes = ControlMode.$VALUES;
            controlModeMap[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ControlMode[] controlModes = ControlMode.$VALUES;
            controlModeMap[3] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ControlMode[] controlModes = ControlMode.$VALUES;
            controlModeMap[0] = 4;
        } catch (NoSuchFieldError e) {}
        int[] recoveryIssueMap = new int[recovery.RecoveryIssue.values().length];
        try {
            recoveryIssueMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            recovery.RecoveryIssue none = recovery.RecoveryIssue.NONE;
            recoveryIssueMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            recovery.RecoveryIssue none = recovery.RecoveryIssue.NONE;
            recoveryIssueMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        int[] toggleModeMap = new int[ToggleMode.values().length];
        try {
            toggleModeMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ToggleMode[] toggleModes = ToggleMode.$VALUES;
            toggleModeMap[1] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
