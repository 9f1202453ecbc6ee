package app.remote.ui;

import androidx.compose.foundation.interaction.MutableInteractionSource;
import androidx.compose.runtime.Composer;
import android.content.res.TypedArray;

import com.huawei.hms.support.log.HMSLog;
import com.tencent.mm.opensdk.utils.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class Helpers {
    /**
     * Result is (hash + seed) * step, and int overflow wraps. Float.hashCode uses the bit pattern,
     * so 0.0f and -0.0f give different results.
     */
    public static int combineHashFloat(float v, int seed, int step) {
        int h = Float.hashCode(v);
        return (h + seed) * step;
    }
    /**
     * Example: combineHashInt(5, 3, 31) = (5 + 3) * 31 = 248.
     */
    public static int combineHashInt(int v, int seed, int step) {
        int h = Integer.hashCode(v);
        return (h + seed) * step;
    }
    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false. Example: seed 0, step 31, true
     * gives 38161.
     */
    public static int combineHashBoolean(int seed, int step, boolean v) {
        int h = Boolean.hashCode(v);
        return (h + seed) * step;
    }
    /**
     * Long.hashCode folds the high and low 32 bits together with XOR before the seed is added.
     */
    public static int combineHashLong(long v, int seed, int step) {
        int h = Long.hashCode(v);
        return (h + seed) * step;
    }
    public static MutableInteractionSource newStateBuffer(Composer composer) {
        MutableInteractionSource obj = new MutableInteractionSource();
        composer.j0(obj);
        return obj;
    }
    /**
     * Returns the exception for the caller to throw and does not throw it itself. A null obj
     * throws NullPointerException from getClass.
     */
    public static ClassCastException castFailure(Object obj) {
        obj.getClass();
        return new ClassCastException();
    }
    public static String appendExceptionString(Exception e, StringBuilder sb) {
        sb.append(e.toString());
        return sb.toString();
    }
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
    public static void requireValidFive(int i1, int i2, int i3, int i4, int i5) {
        K2.f.I(i1);
        K2.f.I(i2);
        K2.f.I(i3);
        K2.f.I(i4);
        K2.f.I(i5);
    }
    /**
     * msg is the first argument to HMSLog.i. tag with val appended is the second.
     */
    public static void logInfo(int val, String tag, String msg) {
        HMSLog.i(msg, new StringBuilder(tag).append(val).toString());
    }
    public static void applyCompositionKey(int key, Composer composer, int id, a1.h_2 callback) {
        composer.j0(key);
        composer.b(id, callback);
    }
    public static void appendFormattedTime(long ms, String suffix, StringBuilder sb) {
        sb.append(J0.r_2.i(ms));
        sb.append(suffix);
    }
    /**
     * Elapsed time is wall-clock: a start of 1000 and a current time of 1250 append 250. A clock
     * change can make the value negative.
     */
    public static void appendElapsedAndLog(long start, StringBuilder sb, String suffix, String tag) {
        sb.append(System.currentTimeMillis() - start);
        sb.append(suffix);
        com.huawei.secure.android.common.ssl.util.e_2.a(tag, sb.toString());
    }
    public static void resetAndSeek(K2.t_2 channel, long offset) {
        channel.t().p();
        channel.R(offset);
    }
    public static void writeFourStrings(a6.q_2 stream, String s1, String s2, String s3, String s4) {
        stream.t(s1);
        stream.t(s2);
        stream.t(s3);
        stream.t(s4);
    }
    /**
     * The parameter type makes every non-null argument take the close() branch. A null argument
     * throws IllegalArgumentException.
     */
    public static void closeResource(AutoCloseable ac) throws Exception {
        if (ac instanceof AutoCloseable) {
            ac.close();
            return;
        }
        if (ac instanceof ExecutorService) {
            ExecutorService es = (ExecutorService) ac;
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
        } else if (ac instanceof TypedArray) {
            ((TypedArray) ac).recycle();
        } else {
            throw new IllegalArgumentException();
        }
    }
    public static void logErrorMessage(Exception ex, StringBuilder sb, String tag) {
        sb.append(ex.getMessage());
        HMSLog.e(tag, sb.toString());
    }
    /**
     * AutoCloseable is checked first, so it wins over the ExecutorService and TypedArray branches.
     * Null and any other type throw IllegalArgumentException.
     */
    public static void closeObject(Object obj) throws Exception {
        if (obj instanceof AutoCloseable) {
            ((AutoCloseable) obj).close();
        } else if (obj instanceof ExecutorService) {
            ExecutorService es = (ExecutorService) obj;
            // The shared common pool is never shut down.
            if (es != ForkJoinPool.commonPool()) {
                boolean terminated = es.isTerminated();
                if (!terminated) {
                    es.shutdown();
                    boolean interruptedAgain = false;
                    while (!terminated) {
                        try {
                            // Waits in one-day slices until the executor has terminated, so this
                            // can block for as long as the tasks run.
                            terminated = es.awaitTermination(1L, TimeUnit.DAYS);
                        } catch (InterruptedException e) {
                            if (!interruptedAgain) {
                                // The first interrupt escalates to shutdownNow. Later interrupts
                                // are absorbed, and the flag is restored once waiting ends.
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
    public static String getMessageOf(Exception ex, StringBuilder sb) {
        sb.append(ex.getMessage());
        return sb.toString();
    }
    public static void logErrorFromException(Exception ex, StringBuilder sb, String tag) {
        // A null message is appended as the text "null".
        sb.append(ex.getMessage());
        Log.e(tag, sb.toString());
    }
    /**
     * Values outside 1 to 5 return the string "null", not a null reference.
     */
    public static String describeMeasureState(int state) {
        switch (state) {
            case 1: return "Measuring";
            case 2: return "LookaheadMeasuring";
            case 3: return "LayingOut";
            case 4: return "LookaheadLayingOut";
            case 5: return "Idle";
            default: return "null";
        }
    }
}
