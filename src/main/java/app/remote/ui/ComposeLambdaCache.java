package app.remote.ui;

/**
 * The three values are built once in the static initializer and shared. Reading the
 * ComposableBodies fields runs that class's initializer first.
 */
public abstract class ComposeLambdaCache {
    public static final y0.a_2 cacheA;
    public static final y0.a_2 cacheB;
    public static final y0.a_2 cacheC;

    static {
        ComposableBodies bodyA = ComposableBodies.cacheABody;
        cacheA = new y0.a_2(-1667783302, bodyA, false);
        ComposableBodies bodyB = ComposableBodies.cacheBBody;
        cacheB = new y0.a_2(-1945952718, bodyB, false);
        ComposableBodies bodyC = ComposableBodies.cacheCBody;
        cacheC = new y0.a_2(-986494370, bodyC, false);
    }
}
