package mpi.annex.search;

import java.util.ArrayList;

/**
 * One hit of a search: the annotation it lies in, where it lies in it, and the tier and
 * transcription the annotation belongs to. The context lists are never null, so that queries can
 * add to them directly.
 */
public class SearchHit {
	public String annotation;
	public String tierName;
	public String tierType;
	public String participant;
	public String transcriptionNodeId;
	public String transcriptionName;
	public boolean aligned;
	public long beginTime;
	public long endTime;
	public int hitLength;
	public int hitNumberInAnnotation;
	public int hitPositionInAnnotation;
	public int positionInTier;
	public ArrayList leftContext = new ArrayList();
	public ArrayList rightContext = new ArrayList();
}
