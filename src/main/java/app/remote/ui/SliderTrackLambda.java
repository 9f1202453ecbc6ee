/*
 * Holds the track size and four callbacks for AppBarComponents.SliderTrack, and makes that call
 * when invoked with a composer and a Number. The constructor's changedFlags argument is not kept.
 */
package app.remote.ui;

public final class SliderTrackLambda implements e5.e_2 {
    public final float trackWidth;
    public final float trackHeight;
    public final e5.a_2 onDragStart;
    public final e5.c_2 onValueChange;
    public final e5.a_2 onDragEnd;
    public final e5.a_2 onTap;

    public SliderTrackLambda(float trackWidth, float trackHeight, e5.a_2 onDragStart, e5.c_2 onValueChange, e5.a_2 onDragEnd, e5.a_2 onTap, int changedFlags) {
        this.trackWidth = trackWidth;
        this.trackHeight = trackHeight;
        this.onDragStart = onDragStart;
        this.onValueChange = onValueChange;
        this.onDragEnd = onDragEnd;
        this.onTap = onTap;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 composer = (q0.o_2) obj;
        ((Number) obj2).intValue();
        // The flags sent on are computed on every call from the fixed constant 3457, not from any
        // captured value.
        int changed = q0.d_2.e0(3457);
        AppBarComponents.SliderTrack(this.trackWidth, this.trackHeight, this.onDragStart, this.onValueChange, this.onDragEnd, this.onTap, composer, changed);
        return R4.A_2.a;
    }
}
