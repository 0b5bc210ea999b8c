package mpi.annex.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A tier of a transcription. The strings are never null, since the search panels trim them.
 */
public class AnnexTier implements Serializable {
	public String name = "";
	public String type = "";
	public String participant = "";
	public String defaultLocale = "";
	public AnnexTier parentTier;
	/** AnnexAnnotation objects in the order of the file */
	public ArrayList annotations = new ArrayList();
}
