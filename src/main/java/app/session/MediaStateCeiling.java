/*
 * Immutable set of media limits: a height and frame-rate ceiling, a LAN flag, and a separate
 * height and frame-rate ceiling for LAN. All five fields take part in equality, hashing and the
 * text form, in one fixed order.
 */
package app.session;

public final class MediaStateCeiling {
    public final int maxVideoHeight;
    public final int maxFps;
    public final boolean lan;
    public final int lanMaxVideoHeight;
    public final int lanMaxFps;

    /**
     * Parameter order differs from field order. lan comes first here but third in toString,
     * hashCode and equals, so positional callers must pass it first.
     */
    public MediaStateCeiling(boolean lan, int maxVideoHeight, int maxFps,
                             int lanMaxVideoHeight, int lanMaxFps) {
        this.maxVideoHeight = maxVideoHeight;
        this.maxFps = maxFps;
        this.lan = lan;
        this.lanMaxVideoHeight = lanMaxVideoHeight;
        this.lanMaxFps = lanMaxFps;
    }

    @Override
    public String toString() {
        return "MediaStateCeiling("
                + "maxVideoHeight="
                + maxVideoHeight
                + ", "
                + "maxFps="
                + maxFps
                + ", "
                + "lan="
                + lan
                + ", "
                + "lanMaxVideoHeight="
                + lanMaxVideoHeight
                + ", "
                + "lanMaxFps="
                + lanMaxFps
                + ")";
    }

    @Override
    public int hashCode() {
        // Worked example for lan=true with heights 720 and 1080 and rates 30 and 60:
        // ((((720*31+30)*31+1231)*31+1080)*31+60) = 667045381, where 1231 is
        // Boolean.hashCode(true).
        int result = Integer.hashCode(maxVideoHeight);
        result = 31 * result + Integer.hashCode(maxFps);
        result = 31 * result + Boolean.hashCode(lan);
        result = 31 * result + Integer.hashCode(lanMaxVideoHeight);
        result = 31 * result + Integer.hashCode(lanMaxFps);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaStateCeiling)) {
            return false;
        }
        MediaStateCeiling other = (MediaStateCeiling) obj;
        // Fields are checked in the same order they are hashed, and the first difference returns
        // false.
        if (!(maxVideoHeight == other.maxVideoHeight)) {
            return false;
        }
        if (!(maxFps == other.maxFps)) {
            return false;
        }
        if (!(lan == other.lan)) {
            return false;
        }
        if (!(lanMaxVideoHeight == other.lanMaxVideoHeight)) {
            return false;
        }
        return lanMaxFps == other.lanMaxFps;
    }
}
