package app.remote.ui;

import android.graphics.BitmapFactory;

import app.pairing.PairedHostRepository;

import com.obdavan.remote.controller.trust.PairedHost;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Three two-argument suspend lambdas share this class. kind fixes how input is cast, so input must
 * match the kind it is given.
 */
public final class MultiTaskCoroutine extends SuspendLambda implements Function2 {
    public final int kind;
    public final Object input;

    public MultiTaskCoroutine(Object input, Continuation continuation, int kind) {
        // An arity of 2 matches Function2.
        super(2, continuation);
        this.kind = kind;
        this.input = input;
    }

    /**
     * The incoming value is ignored. The new instance reuses input and kind with the new
     * continuation.
     */
    @Override public final Continuation create(Object value, Continuation continuation) {
        switch (kind) {
            case 0: {
                return new MultiTaskCoroutine((RefreshSubscriptionsRef) input, continuation, 0);
            }
            case 1: {
                return new MultiTaskCoroutine((byte[]) input, continuation, 1);
            }
            default: {
                return new MultiTaskCoroutine((PairedHostRepository) input, continuation, 2);
            }
        }
    }

    @Override public final Object invoke(Object scopeArg, Object continuationArg) {
        int kind = this.kind;
        CoroutineScope scope = (CoroutineScope) scopeArg;
        Continuation continuation = (Continuation) continuationArg;
        switch (kind) {
            case 0: {
                // Kind 0 drops the result of invokeSuspend and returns Unit. Kinds 1 and 2 hand
                // their result back to the caller.
                MultiTaskCoroutine coroutine = (MultiTaskCoroutine) create(scope, continuation);
                Unit unit = Unit.INSTANCE;
                coroutine.invokeSuspend(unit);
                return unit;
            }
            case 1: {
                return ((MultiTaskCoroutine) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
            }
            default: {
                return ((MultiTaskCoroutine) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
            }
        }
    }

    @Override public final Object invokeSuspend(Object result) {
        int kind = this.kind;
        Object input = this.input;
        switch (kind) {
            case 0: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                C.e_2.o0(result);
                ((RefreshSubscriptionsRef) input).invoke();
                return Unit.INSTANCE;
            }
            case 1: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                C.e_2.o0(result);
                byte[] bytes = (byte[]) input;
                // decodeByteArray returns null when the bytes do not decode as an image, and an
                // empty array is one such case. A null input throws on length.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            default: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                C.e_2.o0(result);
                // Each host is copied through PairedHost.copy with four nulls and 4095. The result
                // is a new list in the same order, holding one entry per host.
                Iterable iterable = (Iterable) PairedHostRepository.readHosts((PairedHostRepository) input);
                ArrayList list = new ArrayList<>(S4.p_2.c0(iterable, 10));
                for (PairedHost host : (Iterable<PairedHost>) iterable) {
                    list.add(PairedHost.copy(host, null, null, null, null, 4095));
                }
                return list;
            }
        }
    }
}
