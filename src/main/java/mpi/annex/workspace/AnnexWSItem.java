/*
 * Holds one workspace entry: the transcription's ids, type and version, the user's texts, its
 * file, the parsed transcription and two dates. Each item has its own two Calendar objects, and
 * the millis setters change them in place.
 */
package mpi.annex.workspace;

import java.io.File;
import java.util.Calendar;

import mpi.annex.data.AnnexTranscription;

/**
 * One transcription in a user's workspace, with the user's comment and notes. Its dates are those
 * of the moment it is made until they are set from the stored row.
 */
public class AnnexWSItem {
	private String urid;
	private String nodeID;
	private int type;
	private int version;
	private String comment;
	private String notes;
	private File file;
	private AnnexTranscription annexTranscription;
	/**
	 * Calendar.getInstance gives the current time in the default time zone and locale.
	 */
	private Calendar added = Calendar.getInstance();
	private Calendar lastModified = Calendar.getInstance();

	public AnnexWSItem(String urid) {
		this.urid = urid;
	}

	public String getURID() {
		return urid;
	}

	public void setURID(String urid) {
		this.urid = urid;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public AnnexTranscription getAnnexTranscription() {
		return annexTranscription;
	}

	public void setAnnexTranscription(AnnexTranscription at) {
		this.annexTranscription = at;
	}

	public Calendar getAdded() {
		// Returns the item's own Calendar, not a copy, so changing it changes the item's date.
		return added;
	}

	public void setAddedInMillis(long millis) {
		// Changes the existing Calendar, so a Calendar taken earlier from getAdded shows the new
		// time too.
		added.setTimeInMillis(millis);
	}

	public Calendar getLastModified() {
		return lastModified;
	}

	public void setLastModifiedInMillis(long millis) {
		lastModified.setTimeInMillis(millis);
	}
}
