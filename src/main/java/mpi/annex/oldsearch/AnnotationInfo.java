package mpi.annex.oldsearch;

/**
 * Where a hit of the older search interface lies.
 */
public class AnnotationInfo {
	public String nodeId;
}
