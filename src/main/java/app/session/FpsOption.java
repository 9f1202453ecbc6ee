/*
 * Immutable pair of a frame rate and its availability, compared and hashed by both.
 */
package app.session;

public final class FpsOption {

    /* 帧率 */
    public final int fps;

    /* 可用状态 */
    public final Availability state;

    public FpsOption(int fps, Availability state) {
        this.fps = fps;
        this.state = state;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FpsOption)) {
            return false;
        }
        FpsOption that = (FpsOption) other;
        if (this.fps != that.fps) {
            return false;
        }
        // state is compared with ==, by reference.
        return this.state == that.state;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(fps);
        // state.hashCode() is called directly, so hashing needs a non-null state.
        return state.hashCode() + result * 31;
    }

    @Override
    public String toString() {
        return "FpsOption(fps=" + fps + ", state=" + state + ")";
    }
}
