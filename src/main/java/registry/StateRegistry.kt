package registry

/**
 * Whether the lifecycle that LifecycleEventAdapter binds it to is started (ON_START until ON_STOP).
 * Written from that one caller; nothing in the tree reads the flag yet.
 */
class StateRegistry {
    @Volatile
    var started = false
}
