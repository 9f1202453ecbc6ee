package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Both methods suspend through the given continuation.
 */
public interface KernelSessionOps {
    Object connect(ContinuationImpl continuation);

    Object sendMessage(D5.z_2 jsonObject, ContinuationImpl continuation);
}
