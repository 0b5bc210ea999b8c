package mpi.annex.data;

import java.io.Serializable;

/**
 * The media file a transcription belongs to, as the transcription names it.
 */
public class AnnexMediaDescriptor implements Serializable {
	public String fileName;
}
