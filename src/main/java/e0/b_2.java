/*
 * Suspension frame for c_2.a that keeps its locals across a pause; on resume it stores the result,
 * sets g's sign bit and calls a again with this frame.
 */
package e0;

public final class b_2 extends X4.c_2 {

    public I0.d_2 a;
    public Object[] b;
    public int c;
    public int d;
    public Object e;
    public int g;
    public final c_2 f;

    public b_2(c_2 owner, X4.c_2 completion) {
        super(completion);
        f = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.e = result;
        this.g |= Integer.MIN_VALUE;
        return f.a(null, this);
    }
}
