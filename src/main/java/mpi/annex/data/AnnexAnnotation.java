package mpi.annex.data;

import java.io.Serializable;

/**
 * One annotation of a tier. A ref annotation has no times of its own: it takes those of the
 * annotation it refers to.
 */
public class AnnexAnnotation implements Serializable {
	/** the annotation's text, a String */
	public Object value = "";
	public AnnexAnnotation refAnnotation;
	public long beginTime;
	public long endTime;
	public boolean isTimeAligned;
}
