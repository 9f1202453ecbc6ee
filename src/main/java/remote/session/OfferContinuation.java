/*
 * Suspension frame for HostRepository.offer, built from a V4.d_2 completion; on resume it stores
 * the result, sets resultFlags' sign bit and calls offer with four nulls and this frame.
 */
package remote.session;

public final class OfferContinuation extends X4.c_2 {

    public HostRepository owner;
    public Object result;
    public final HostRepository owner2;

    public int resultFlags;

    public OfferContinuation(HostRepository owner2, V4.d_2 completion) {
        super(completion);
        this.owner2 = owner2;
    }

    @Override
    public final Object invokeSuspend(Object p0) {
        this.result = p0;
        this.resultFlags |= Integer.MIN_VALUE;
        return this.owner2.offer(
                null,
                null,
                null,
                null,
                this
        );
    }
}
