/*
 * Creates three ComposableLambda singletons at class load. Each wraps one body from
 * ComposableBodies under its own fixed integer key, with false as the last argument, so every
 * caller shares the same three instances.
 */
package app.remote.ui;

import androidx.compose.runtime.internal.ComposableLambda;

public abstract class ComposeLambdaCache {
    public static final ComposableLambda cacheA;
    public static final ComposableLambda cacheB;
    public static final ComposableLambda cacheC;

    static {
        ComposableBodies bodyA = ComposableBodies.cacheABody;
        cacheA = new ComposableLambda(-1667783302, bodyA, false);
        ComposableBodies bodyB = ComposableBodies.cacheBBody;
        cacheB = new ComposableLambda(-1945952718, bodyB, false);
        ComposableBodies bodyC = ComposableBodies.cacheCBody;
        cacheC = new ComposableLambda(-986494370, bodyC, false);
    }
}
