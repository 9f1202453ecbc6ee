/*
 * Static helpers for combining hashes, building strings and closing resources. Each hash helper
 * returns (hash of v + seed) * step, which wraps on int overflow. The StringBuilder helpers append
 * to the builder they are given; those that return a String return its whole content, not just the
 * added part. The close helpers act on the runtime type of their argument.
 */
package app.remote.ui;

import android.content.res.TypedArray;


import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class Helpers {
    /**
     * Float.hashCode equals Float.floatToIntBits, so 0.0f and -0.0f hash differently.
     */
    public static int combineHashFloat(float v, int seed, int step) {
        int h = Float.hashCode(v);
        return (h + seed) * step;
    }
    /**
     * Example: v 5, seed 2 and step 31 give (5 + 2) * 31 = 217.
     */
    public static int combineHashInt(int v, int seed, int step) {
        int h = Integer.hashCode(v);
        return (h + seed) * step;
    }
    /**
     * Here seed and step come first, unlike the other three; true hashes to 1231 and false to
     * 1237, so true with seed 0 and step 1 returns 1231.
     */
    public static int combineHashBoolean(int seed, int step, boolean v) {
        int h = Boolean.hashCode(v);
        return (h + seed) * step;
    }
    /**
     * Long.hashCode XORs the upper and lower halves, so 1L << 32 hashes to 1.
     */
    public static int combineHashLong(long v, int seed, int step) {
        int h = Long.hashCode(v);
        return (h + seed) * step;
    }
    /**
     * getClass throws NullPointerException for a null obj; otherwise a new ClassCastException with
     * no message is returned for the caller to throw.
     */
    public static ClassCastException castFailure(Object obj) {
        obj.getClass();
        return new ClassCastException();
    }
    /**
     * Any text already in sb comes before e.toString() in the result.
     */
    public static String appendExceptionString(Exception e, StringBuilder sb) {
        sb.append(e.toString());
        return sb.toString();
    }
    /**
     * cls is appended through its toString, giving "class java.lang.String" rather than the simple
     * name.
     */
    public static String concatWithClass(String prefix, Class cls, String suffix) {
        return new StringBuilder(prefix).append(cls).append(suffix).toString();
    }
    public static String appendFloatAndChar(StringBuilder sb, float f, char c) {
        sb.append(f);
        sb.append(c);
        return sb.toString();
    }
    public static String appendIntAndChar(StringBuilder sb, int i, char c) {
        sb.append(i);
        sb.append(c);
        return sb.toString();
    }
    public static StringBuilder newStringBuilder(String s1, String s2, String s3) {
        return new StringBuilder(s1).append(s2).append(s3);
    }
    public static void closeResource(AutoCloseable ac) throws Exception {
        if (ac instanceof AutoCloseable) {
            ac.close();
            return;
        }
        if (ac instanceof ExecutorService) {
            ExecutorService es = (ExecutorService) ac;
            // The shared common pool is never shut down; it is skipped without error.
            if (es != ForkJoinPool.commonPool()) {
                boolean terminated = es.isTerminated();
                if (!terminated) {
                    es.shutdown();
                    boolean interruptedAgain = false;
                    // Waits in one-day steps until the executor ends; the first interrupt triggers
                    // shutdownNow, later interrupts are swallowed, and the thread's interrupt flag
                    // is set again once it has terminated.
                    while (!terminated) {
                        try {
                            terminated = es.awaitTermination(1L, TimeUnit.DAYS);
                        } catch (InterruptedException e) {
                            if (!interruptedAgain) {
                                es.shutdownNow();
                                interruptedAgain = true;
                            }
                        }
                    }
                    if (interruptedAgain) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else if (ac instanceof TypedArray) {
            ((TypedArray) ac).recycle();
        } else {
            throw new IllegalArgumentException();
        }
    }
    /**
     * Same type dispatch for a plain Object: an AutoCloseable is closed, an executor other than
     * the common pool is shut down and awaited, a TypedArray is recycled, and anything else throws
     * IllegalArgumentException.
     */
    public static void closeObject(Object obj) throws Exception {
        if (obj instanceof AutoCloseable) {
            ((AutoCloseable) obj).close();
        } else if (obj instanceof ExecutorService) {
            ExecutorService es = (ExecutorService) obj;
            if (es != ForkJoinPool.commonPool()) {
                boolean terminated = es.isTerminated();
                if (!terminated) {
                    es.shutdown();
                    boolean interruptedAgain = false;
                    while (!terminated) {
                        try {
                            terminated = es.awaitTermination(1L, TimeUnit.DAYS);
                        } catch (InterruptedException e) {
                            if (!interruptedAgain) {
                                es.shutdownNow();
                                interruptedAgain = true;
                            }
                        }
                    }
                    if (interruptedAgain) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else if (obj instanceof TypedArray) {
            ((TypedArray) obj).recycle();
        } else {
            throw new IllegalArgumentException();
        }
    }
    /**
     * Returns nothing; 3, "x", 4, "y" appends "3x4y".
     */
    public static void appendIntStringIntString(StringBuilder sb, int i1, String s1, int i2, String s2) {
        sb.append(i1);
        sb.append(s1);
        sb.append(i2);
        sb.append(s2);
    }
    public static void appendStringDouble(StringBuilder sb, String s, double d, String s2) {
        sb.append(s);
        sb.append(d);
        sb.append(s2);
    }
    /**
     * A null message is appended as the text "null", as StringBuilder.append(String) does for
     * null.
     */
    public static String getMessageOf(Exception ex, StringBuilder sb) {
        sb.append(ex.getMessage());
        return sb.toString();
    }
}
