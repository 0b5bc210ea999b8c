/*
 * Holds the state that the viewer's servlets pass to each other through the session for one opened
 * transcription. This is the parsed transcription, the user, the node and file paths, the media
 * settings, the browser details, the TIGER sentence data and the data of each named frame. Setters
 * store what they are given and getters hand it back without checks. GenerateIFHTML refuses an
 * instance while it is invalid.
 */
package mpi.annex.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;

/**
 * What one opened transcription shares between Loader, Initialize and the pages: the
 * transcription, the user, the media, the browser and the frames' data. It stays invalid until
 * Loader has filled it and calls validate().
 */
public class SessionData implements Serializable {
	private String key;
	/**
	 * Starts true; only validate() clears it, and nothing here sets it back.
	 */
	private boolean invalid = true;
	private AnnexTranscription annexTranscription;
	private UserData userData;
	private boolean anonymous;
	private String urid;
	private String nodeID;
	private String filepath;
	private String mediapath;
	/**
	 * MediaChooser and MediaLoader set it to "none" or "local"; Util.embedQT shows no player when
	 * it is null or "none".
	 */
	private String mediaType;
	private String mediaURL;
	private String mediaFilename;
	/**
	 * Starts as the empty string, not null; MediaLoader sets it to "file" when it finds the media.
	 */
	private String message = "";
	private String styleSheet;
	private String uaType;
	private String osName;
	private String ipNumber;
	private String audioFile;
	private ArrayList tigerids;
	private String tigerpath;
	private String tigerPn;
	private String tigerSi;
	/**
	 * Maps a frame name to its FrameData; getFrame gives null for a name never set, and setFrame
	 * replaces any earlier data under that name.
	 */
	private HashMap frames = new HashMap();

	public SessionData(String key) {
		this.key = key;
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void validate() {
		invalid = false;
	}

	public AnnexTranscription getAnnexTranscription() {
		return annexTranscription;
	}

	public void setAnnexTranscription(AnnexTranscription at) {
		this.annexTranscription = at;
	}

	public UserData getUserData() {
		return userData;
	}

	public void setUserData(UserData ud) {
		this.userData = ud;
	}

	public boolean getAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean b) {
		this.anonymous = b;
	}

	public String getURID() {
		return urid;
	}

	public void setURID(String s) {
		this.urid = s;
	}

	public String getNodeID() {
		return nodeID;
	}

	public void setNodeID(String s) {
		this.nodeID = s;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String s) {
		this.filepath = s;
	}

	public String getMediapath() {
		return mediapath;
	}

	public void setMediapath(String s) {
		this.mediapath = s;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String s) {
		this.mediaType = s;
	}

	public String getMediaURL() {
		return mediaURL;
	}

	public void setMediaURL(String s) {
		this.mediaURL = s;
	}

	public String getMediaFilename() {
		return mediaFilename;
	}

	public void setMediaFilename(String s) {
		this.mediaFilename = s;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String s) {
		this.message = s;
	}

	public String getStyleSheet() {
		return styleSheet;
	}

	public void setStyleSheet(String s) {
		this.styleSheet = s;
	}

	public String getUaType() {
		return uaType;
	}

	public void setUaType(String s) {
		this.uaType = s;
	}

	public void setOSName(String s) {
		this.osName = s;
	}

	public void setIPNumber(String s) {
		this.ipNumber = s;
	}

	/** The waveform's sound file; nothing sets it yet, so the waveform views stay off. */
	public String getAudioFile() {
		return audioFile;
	}

	public ArrayList getTigerids() {
		return tigerids;
	}

	public void setTigerids(ArrayList ids) {
		this.tigerids = ids;
	}

	public void setTigerpath(String s) {
		this.tigerpath = s;
	}

	public void setTigerPn(String s) {
		this.tigerPn = s;
	}

	public void setTigerSi(String s) {
		this.tigerSi = s;
	}

	public FrameData getFrame(String name) {
		return (FrameData) frames.get(name);
	}

	public void setFrame(String name, FrameData fd) {
		frames.put(name, fd);
	}

	/**
	 * The registered users' data lie in the workspace database; without one there is none.
	 */
	public DBInterface getDBConn() {
		// A workspace URL that was empty or absent in the settings is null here, so no storage is
		// offered.
		if (AnnexUtil.getWorkspaceDbURL() == null) {
			return null;
		}
		// Each call gives a new DBI, which opens its connection on its first update and keeps it
		// until close(), so the caller should close it.
		return new DBI();
	}
}
