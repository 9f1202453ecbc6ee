/*
 * Suspension frame for HostRepository.answer that keeps the receiver and resumed result; on resume
 * it sets resultFlags' sign bit and calls answer again with two nulls and this frame.
 */
package remote.session;

public final class AnswerContinuation extends X4.c_2 {

    public HostRepository owner;
    public Object result;
    public final HostRepository owner2;

    public int resultFlags;

    public AnswerContinuation(HostRepository owner2, X4.c_2 completion) {
        super(completion);
        this.owner2 = owner2;
    }

    @Override
    public final Object invokeSuspend(Object p0) {
        this.result = p0;
        this.resultFlags |= Integer.MIN_VALUE;
        return this.owner2.answer(
                null,
                null,
                this
        );
    }
}
