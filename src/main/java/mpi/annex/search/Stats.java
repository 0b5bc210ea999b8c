package mpi.annex.search;

/**
 * Counts of one ingest: files and what became of them, tiers and annotations. Shared by the index
 * writer and the in-memory query.
 */
class Stats {
	public int nFiles;
    public int nExist;
    public int nPermissionDenied;
    public int nNotParsable;
    public int nDBProblems;
    public int nEmpty;
    public int nTiers;
    public long nAnnotations;
    public long annotationsSize;
}
