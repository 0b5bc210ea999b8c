/*
 * Holds the four search counters sent for getStatisticsCMD; reset sets them all to zero.
 */
package mpi.annex.search;

public class SearchStatistics {
    public float progress;
    public int nAnnotationsSearched;
    public int nAnnotationsWithHit;
    public int nHits;

    public void reset() {
        progress = 0;
        nAnnotationsSearched = 0;
        nAnnotationsWithHit = 0;
        nHits = 0;
    }
}
