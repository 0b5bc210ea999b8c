/*
 * Holds one frame's client-side view state under an ID: tier choices, timeline bounds and
 * selection values, media selection times, display size and flags. Each field has a getter and
 * setter that store or return the value with no checks. The one exception is setMaxVisibleTiers,
 * which resizes the visible-tier array. The constructor creates that array, and getVisibleTier and
 * setVisibleTier depend on it.
 */
package mpi.annex.view;

import java.io.Serializable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This Class contains all data to be shared among the frames on the
 * client side.
 */
public class FrameData implements Serializable {
	/** attributes */
	private String ID                  = "NO_ID";
	/**
	 * The logger is static, so it is not part of an instance's serialized state.
	 */
	private static Logger logger       = Logger.getLogger("ANNEX.FrameData");
	private String tiername            = "";
	private int    visibleTiers        = 1;
	/**
	 * This is also the length of visibleTier, both in the constructor and after each
	 * setMaxVisibleTiers call.
	 */
	private int    maxVisibleTiers     = 3;
	private String[] visibleTier;
	/**
	 * Public, so callers read and change this Vector directly rather than through accessors.
	 */
	public Vector selectedTiers     = new Vector();
	/**
	 * The timeline starts out covering 0 to 10000.
	 */
	private long   tlEnd               = 10000;
	private long   tlStart             = 0;
	/**
	 * These three selection values are strings, unlike the long qtSelB and qtSelE below.
	 */
	private String tlSelH              = "";
	private String tlSelB              = "";
	private String tlSelE              = "";
	private long   qtSelB              = 0; // Quicktime selection begin
	private long   qtSelE              = 0; // Quicktime selection end
	private long   tlGoto              = 0;
	private String tlCmd               = "";
	private String type                = "text";
	private int counter                = 0;
	private String selHash             = "";
	private String selHashP            = "";
	private int    tlWidth             = 1;
	private int    tlHeight            = 418;
	private boolean showGridTimes      = true;
	private boolean mediaConnect       = true;
        private String cssFontSize         = "14";

	public FrameData(String ID) {
	    this.ID = ID;
	    // Every slot starts as "NONE", so getVisibleTier on a new object never returns null.
	    visibleTier = new String[maxVisibleTiers];
	    for (int i = 0; i < maxVisibleTiers; i++) {
		visibleTier[i] = "NONE";
	    }
	    
	    logger.info("FrameData (" + ID + ") initialised.");
	}

	public int getVisibleTiers() {
	    return visibleTiers;
	}
	/**
	 * No check is made against maxVisibleTiers or the array length.
	 */
	public void setVisibleTiers(int n) {
	    this.visibleTiers = n;
	}

	public int getMaxVisibleTiers() {
	    return this.maxVisibleTiers;
	}
	/**
	 * Entries are kept by index. Growing from 3 to 5 keeps slots 0 to 2 and fills slots 3 and 4
	 * with "NONE". Shrinking to 2 drops slot 2. A negative mvt throws NegativeArraySizeException
	 * at the array creation, after the field has already changed.
	 */
	public void setMaxVisibleTiers(int mvt) {
	    this.maxVisibleTiers = mvt;
	    // one entry per visible tier: the ones kept, the new ones "NONE" as in the constructor
	    String[] tiers = new String[mvt];
	    for (int i = 0; i < mvt; i++) {
		tiers[i] = i < visibleTier.length ? visibleTier[i] : "NONE";
	    }
	    visibleTier = tiers;
	}

	/**
	 * i must be from 0 to maxVisibleTiers - 1, or ArrayIndexOutOfBoundsException is thrown.
	 */
	public String getVisibleTier(int i) {
	    return visibleTier[i];
	}
	/**
	 * Same index range as getVisibleTier; the value replaces the "NONE" placeholder or an earlier
	 * name.
	 */
	public void setVisibleTier(int i, String s) {
	    this.visibleTier[i] = s;
	}

	public String getTiername() {
	    return tiername;
	}
	public void setTiername(String s) {
	    this.tiername = s;
	}

	public long getTlEnd() {
	    return tlEnd;
	}
	public void setTlEnd(long t) {
	    this.tlEnd = t;
	}

	public long getTlStart() {
	    return tlStart;
	}
	public void setTlStart(long t) {
	    this.tlStart = t;
	}

	public String getTlSelH() {
	    return tlSelH;
	}
	public void setTlSelH(String s) {
	    this.tlSelH = s;
	}

	public String getTlSelB() {
	    return tlSelB;
	}
	public void setTlSelB(String s) {
	    this.tlSelB = s;
	}

	public String getTlSelE() {
	    return tlSelE;
	}
	public void setTlSelE(String s) {
	    this.tlSelE = s;
	}

	public long getQtSelB() {
	    return qtSelB;
	}
	public void setQtSelB(long t) {
	    this.qtSelB = t;
	}

	public long getQtSelE() {
	    return qtSelE;
	}
	public void setQtSelE(long t) {
	    this.qtSelE = t;
	}

	public long getTlGoto() {
	    return tlGoto;
	}
	public void setTlGoto(long t) {
	    this.tlGoto = t;
	}

	public String getTlCmd() {
	    return tlCmd;
	}
	public void setTlCmd(String s) {
	    this.tlCmd = s;
	}

	public String getType() {
	    return type;
	}
	public void setType(String s) {
	    this.type = s;
	}

	public int getCounter() {
	    return counter;
	}
	public void setCounter(int i) {
	    this.counter = i;
	}

	public String getSelHash() {
	    return selHash;
	}
	public void setSelHash(String s) {
	    this.selHash = s;
	}
	public String getSelHashP() {
	    return selHashP;
	}
	public void setSelHashP(String s) {
	    this.selHashP = s;
	}
	public int getTlWidth() {
	    return this.tlWidth;
	}
	public void setTlWidth(int w) {
	    this.tlWidth = w;
	}
	public int getTlHeight() {
	    return this.tlHeight;
	}
	public void setTlHeight(int h) {
	    this.tlHeight = h;
	}
	public boolean getShowGridTimes() {
	    return this.showGridTimes;
	}
	public void setShowGridTimes(boolean b) {
	    this.showGridTimes = b;
	}
	public boolean getMediaConnect() {
	    return this.mediaConnect;
	}
	public void setMediaConnect(boolean b) {
	    this.mediaConnect = b;
	}

        public void setCssFontSize(String css) {
            this.cssFontSize = css;
        }
        public String getCssFontSize() {
            return this.cssFontSize;
        }
}
