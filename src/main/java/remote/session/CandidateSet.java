/*
 * Groups a raw candidate list with a viewport rectangle and a zoom factor.
 */
package remote.session;

import java.util.List;

public final class CandidateSet {
    public List candidates;
    public ViewportRect viewport;
    public double zoom;
}
