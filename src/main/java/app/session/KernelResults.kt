package app.session

/** A block that [KernelSupport.runWithTimeout] ran to the end within its time, with the value it returned. */
class SyncContinuation(val value: Any?)

/** What [KernelSupport.runWithTimeout] returns when the block timed out, failed, returned null or was cancelled by itself. */
object NoResult
