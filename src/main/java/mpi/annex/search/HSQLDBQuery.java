package mpi.annex.search;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mpi.annex.data.AnnexAnnotation;
import mpi.annex.data.AnnexTier;
import mpi.annex.data.AnnexTranscription;

/**
* A hsqldb (hypersonic) based search class for querying eaf file collections.
* Results will be presented as hits and max 10,000 hits are stored in the query process, this limit should be quite sufficient to browse through...
*
*/
public class HSQLDBQuery implements Runnable {

	/**
	 * This limit sizes the hit arrays and caps getHits. statistics.nHits may exceed it.
	 */
	private static final int MAX_HITS_TO_BE_VIEWED_OR_SAVED = 10000;
	
	// prefixes for tier constraint queries
  public static final String ALL_TIERS_LABEL = " All Tiers ";
  public static final String TIER_TYPE_LABEL = " Tier Type: ";
  public static final String TIER_NAME_LABEL = " Tier Name: ";
  public static final String PARTICIPANT_LABEL = " Participant: ";

  
	// search modes, shared with SearchQuery
	static final String SUBSTRING_CASE_INSENS = " Substring match, case insensitive";
	static final String SUBSTRING_CASE_SENS = " Substring match, case sensitive";
	static final String EXACT_CASE_INSENS = " Exact match, case insensitive";
	static final String EXACT_CASE_SENS = " Exact match, case sensitive";
	static final String REGEXP = " Regular expression match";
	// not search modes
	static final String NOT_SUBSTRING_CASE_INSENS = " NOT Substring match, case insensitive";
  static final String NOT_SUBSTRING_CASE_SENS = " NOT Substring match, case sensitive";
  static final String NOT_EXACT_CASE_INSENS = " NOT Exact match, case insensitive";
  static final String NOT_EXACT_CASE_SENS = " NOT Exact match, case sensitive";
  static final String NOT_REGEXP = " NOT Regular expression match";
	
	static final String[] searchModes = {SUBSTRING_CASE_INSENS, SUBSTRING_CASE_SENS, EXACT_CASE_INSENS, EXACT_CASE_SENS, REGEXP, 
	                                NOT_SUBSTRING_CASE_INSENS, NOT_SUBSTRING_CASE_SENS, NOT_EXACT_CASE_INSENS, NOT_EXACT_CASE_SENS, NOT_REGEXP};
	
	private ArrayList eafFiles;
	private ArrayList problemFiles; // eaf files with problems
	
	// list (sets) for domain constraints generation, uses a separate thread
	private HashSet tierNames;
	private HashSet tierTypes;
	private HashSet participants;
	private float domainInitializationProgress;
	
	private SearchStatistics statistics;
	
	private ArrayList patterns;
	private ArrayList modes;
	private ArrayList constraints;
	
	private volatile boolean isExecuting;
	private volatile boolean keepExecuting;
	
	// compiled regExp objects, currently only the first element is used
	private static ArrayList regExpPatterns;
	
	// arrays for hit values, use int[] for now 
	private int[] hitAnnId;
	private int[] hitFileId;
	
	/**
	 * These are two separate in-memory databases. The query thread refills queryCon for each file,
	 * while getHits refills hitCon, so browsing hits does not wipe the rows a running query reads.
	 */
	private Connection queryCon, hitCon;
	private Statement querySt, hitSt;

    static {
        // Registers the HSQLDB JDBC driver when the class loads, before any connection is opened.
        try {
            Class.forName("org.hsqldb.jdbcDriver" );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public HSQLDBQuery() {
		statistics = new SearchStatistics();
		regExpPatterns = new ArrayList();
		problemFiles = new ArrayList();
		hitAnnId = new int[MAX_HITS_TO_BE_VIEWED_OR_SAVED]; // 10000
		hitFileId = new int[MAX_HITS_TO_BE_VIEWED_OR_SAVED];
		
		try {
			queryCon = DriverManager.getConnection("jdbc:hsqldb:mem:doQuery", "sa", "");		
			querySt = queryCon.createStatement();
      hitCon = DriverManager.getConnection("jdbc:hsqldb:mem:getHits", "sa", "");        
      hitSt = hitCon.createStatement();
      // create temp database
			String createTiers = 
			  "CREATE TABLE tiers " + 
			  "(tier_id INTEGER, tier_name VARCHAR, tier_type VARCHAR, " + 
			  "default_locale VARCHAR, participant VARCHAR, n_annotations INTEGER, " + 
			  "ref_tier_id INTEGER, transcription_type INTEGER, node_id VARCHAR)";
			// one table for both alignable and ref annotations
			String createAnnotations = "CREATE TABLE annotations " + 
				"(ann_id INTEGER, annotation VARCHAR, ann_position INTEGER, begin_time BIGINT, end_time BIGINT, ref_ann_id INTEGER, " + 
			  "aligned BOOLEAN, ann_tier_id INTEGER)";

			querySt.executeUpdate(createTiers);
			querySt.executeUpdate(createAnnotations);
			hitSt.executeUpdate(createTiers);
			hitSt.executeUpdate(createAnnotations);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
	}
	
	public String[] getSearchModes() {
		return searchModes;
	}
	
	public void setDomain(ArrayList eafFiles) {
		this.eafFiles = eafFiles;
		problemFiles.clear(); 
		domainInitializationProgress = 0;
  	new Thread(this).start(); 
	}
	
	/**
	 * Returns list of eaf files with problems (existence, parsing errors), when file selection changes.
	 * 
	 * @return the list of files with problems
	 */
	public ArrayList getProblemFiles() {
		return problemFiles;
	}
	
	public ArrayList getDomain() {
		return eafFiles;
	}
	
	/**
	 * Return the value of domain initialization progress (intended for a progress bar)
	 * Could do this with a simple flag as well. 
	 * 
	 * @return a percentage number [0.0F - 1.0F]
	 */
	public float getDomainInitializationProgress() {
		return domainInitializationProgress;
	}
	
	/**
	 * runs in separate thread, no intricate transcription statistics as results are returned by the ingest method
	 * used for determining the domain constraints for tiers 
	 */
	public void run() {
	    AnnexTranscription transcription = null;
	    File file = null;
	    tierNames = new HashSet();
	    tierTypes = new HashSet();
	    participants = new HashSet();
	    // run replaces problemFiles with a new list, so a list obtained earlier from
	    // getProblemFiles is not updated.
	    problemFiles = new ArrayList(); // start with an empty list every time
	    for (int i = 0; i < eafFiles.size(); i++) {
	      file = (File) eafFiles.get(i);
        if (file.exists()) {
            transcription = new AnnexTranscription(file.getName(), 0, file);
            if (transcription.isValid()) {
            	ArrayList tiers = transcription.getTiers();
            	for (int j = 0; j < tiers.size(); j++) {
            		AnnexTier tier = (AnnexTier) tiers.get(j);
            		// Blank names, types and participants are left out of the constraint lists.
            		if (tier.name.trim().length() > 0)
            			tierNames.add(tier.name);
            		if (tier.type.trim().length() > 0)
            			tierTypes.add(tier.type);
            		if (tier.participant.trim().length() > 0)
            			participants.add(tier.participant);
            	}
            } else {
            	problemFiles.add(eafFiles.get(i));
            }
        }
        // Each file adds 1/size, including files that do not exist.
        domainInitializationProgress += 1.0 / eafFiles.size();
	    }
	    
	    // The summed fractions may fall just short of 1, as with three times 1/3, so the end value
	    // is set exactly.
	    domainInitializationProgress = 1F;
	    
	    // Problem files are removed after the loop, so the index over eafFiles is not shifted
	    // while iterating. Files that do not exist are skipped without being recorded.
	    if (problemFiles.size() > 0)
	    	for (int i = 0; i < problemFiles.size(); i++)
	    		eafFiles.remove(problemFiles.get(i));
	}
	
	/**
	 * Returns list of tier names derived from the domain, should be called after the whole domain has been initialized.
	 * If not the returned part of the list will grow.
	 *  
	 * @return the list of tier names derived from previously set domain
	 */
	public ArrayList getTierNames() {
		// The set is copied. While run is still going, the copy holds only what has been collected
		// so far.
		return new ArrayList(tierNames);
	}
	
	/**
   * Returns list of tier type names derived from the domain, should be called after the whole domain has been initialized.
   * If not the returned part of the list will grow.
   *  
   * @return the list of tier type names derived from previously set domain
   */
  public ArrayList getTierTypes() {
    return new ArrayList(tierTypes);
  }
 
  /**
   * Returns list of participant names derived from the domain, should be called after the whole domain has been initialized.
   * If not the returned part of the list will grow.
   *  
   * @return the list of participant names derived from previously set domain
   */
  public ArrayList getParticipants() {
    return new ArrayList(participants);
  }
	
	/**
	 * Returns the list of query pattern(s / strings). Actually contains only the 
	 * first element. 
	 * 
	 * @return the list of query pattern strings
	 */
	public ArrayList getPatterns() {
		return patterns;
	}
	
	/**
	 * Returns the list of query search mode(s / strings). Actually contains only
	 * the first element.
	 * 
	 * @return the list of query search modes
	 */
	public ArrayList getModes() {
		return modes;
	}
	
	/**
	 * Returns the list of one element containing the tier name/type string 
	 * constraint.
	 * 
	 * @return list of one constraint string
	 */
	public ArrayList getConstraints() {
		return constraints;
	}
	
	/**
	 * Starts a query on the current domain in a separate thread.
	 * 
	 * @param patterns list of strings in search
	 * @param modes list of search modes
	 * @param constraints list of tier name/type constraints
	 */
	public void doQuery(ArrayList patterns, ArrayList modes, ArrayList constraints) {
		ArrayList compiled = new ArrayList();
		// compile and keep the pattern if it's a regular expression
		for(int i = 0; i < modes.size(); i++){
			// Regular expression modes are recognised by the word "regular". Other modes get a
			// null entry so the indexes stay aligned with patterns. Pattern.compile throws on an
			// invalid expression before any running query is cancelled.
			if(((String) modes.get(i)).toLowerCase().indexOf("regular") >= 0){
				String pattern = (String) patterns.get(i);
				compiled.add(Pattern.compile(pattern));
			}else{
				compiled.add(null);
			}
		}
		
		// A running query is stopped before statistics and the hit arrays are reused, and before
		// the patterns, modes and compiled patterns it reads are replaced.
		cancelQuery();
		this.patterns = patterns;
		this.modes = modes;
		this.constraints = constraints;
		regExpPatterns = compiled;
		statistics.reset();

		if(eafFiles.size() == 0) return;
		
		keepExecuting = true;
		isExecuting = true;
		new Thread(new QueryExecutor()).start();
	}
	
	/**
	 * Stops  the current query execution. Will not return until the 
	 * query thread has stopped.
	 */
	public void cancelQuery() { 
		// This blocks the caller, polling every 100 ms, until the query thread clears isExecuting
		// after finishing its current file.
		if(isExecuting) {
			keepExecuting = false;
			try {
				while(isExecuting) Thread.sleep(100);
			} catch (Exception ex) { }
		}
		isExecuting = false;
	}
	
	public SearchStatistics getSearchStatistics() {
		return statistics;
	}
	
	public ArrayList getHits(int start, int end) {
		ResultSet rs, rsTier;
		
		ArrayList hits = new ArrayList();
		SearchHit hit;
		int atier;
		int nexp = 3, aleft;
		
		int annId, fileId, prevFile = -1;
		File f = null;
        AnnexTranscription transcription;
		
		try {
			// end is exclusive and is further capped by nHits and by the array size.
			for (int h = start; h < end && h < statistics.nHits && h < MAX_HITS_TO_BE_VIEWED_OR_SAVED; h++) {
				hit = new SearchHit();
				annId = hitAnnId[h];
				fileId = hitFileId[h];
			    // ann_id and tier_id are unique only within one transcription, since ingest
			    // numbers from 0 each time. The hit database is therefore refilled whenever the
			    // file changes. Hits of one file are stored consecutively, so a page usually loads
			    // each file once.
			    if (fileId != prevFile) {
			      f = (File) eafFiles.get(fileId);
			      transcription = new AnnexTranscription(f.getName(), 0, f);
			      // fill temp hsqldb, new hit db is used as it is quite simple to implement that way...
			      ingest(transcription, hitCon);
			      prevFile = fileId;
				}
				// db queries
				rs = hitSt.executeQuery("SELECT ann_position, annotation, begin_time, end_time, ann_tier_id, aligned FROM annotations WHERE ann_id = " + annId);
				rs.next();
				hit.positionInTier = rs.getInt(1);
				hit.annotation = rs.getString(2);
				hit.beginTime = rs.getLong(3);
				hit.endTime = rs.getLong(4);
				atier = rs.getInt(5);
				hit.aligned = rs.getBoolean(6);
				// get tier info
				rsTier = hitSt.executeQuery("SELECT node_id, tier_name, tier_type, participant, n_annotations FROM tiers WHERE tier_id = " + atier);
				rsTier.next();
				hit.transcriptionNodeId = rsTier.getString(1);
				hit.transcriptionName = f.getAbsolutePath();
				hit.tierName = rsTier.getString(2);
				hit.tierType = rsTier.getString(3);
				hit.participant = rsTier.getString(4);
				aleft = rsTier.getInt(5);
				// determine hit number in annotation
				hit.hitNumberInAnnotation = 1;
				// Counting back through equal ann_ids of the same file gives the occurrence number
				// of this hit within its annotation (ann_ids restart in every file). It relies on
				// QueryExecutor writing all hits of one annotation to consecutive slots. For
				// example, an annotation with three hits stored at slots 5, 6 and 7 gives slot 7
				// the number 3, so the third match is located.
				for (int ih = h - 1; ih >= 0; ih--) {
					if (hitAnnId[ih] == annId && hitFileId[ih] == fileId)
						hit.hitNumberInAnnotation++;
					else
						break;
				}
				hit.hitPositionInAnnotation = getHitPosition(hit.annotation, hit.hitNumberInAnnotation, (String) patterns.get(0), (Pattern) regExpPatterns.get(0), (String) modes.get(0));
				hit.hitLength = getHitLength(hit.annotation, hit.hitNumberInAnnotation, (String) patterns.get(0), (Pattern) regExpPatterns.get(0), (String) modes.get(0));
				// left and right context
				for (int i = 1; i <= nexp; i++) {
					if (hit.positionInTier - i >= 0) {
						rsTier = hitSt.executeQuery("SELECT annotation FROM annotations WHERE ann_tier_id = " + atier + " AND ann_position = " + (hit.positionInTier - i));
						rsTier.next();
						hit.leftContext.add(rsTier.getString(1));
					}
					if (hit.positionInTier + i < aleft) {
						rsTier = hitSt.executeQuery("SELECT annotation FROM annotations WHERE ann_tier_id = " + atier + " AND ann_position = " + (hit.positionInTier + i));
						rsTier.next();
						hit.rightContext.add(rsTier.getString(1));
					}
				}
				
				// positionInTier stays 0-based for the context queries above and becomes 1-based
				// only in the returned hit.
				hit.positionInTier++;
				
				hits.add(hit);
	    	} // for
		}catch (Exception e) { e.printStackTrace();	}
		return hits;
	}

	/**
	 * Fills the database with tiers and annotations. Annotations know their tier, tiers know their owner. 
	 * Ref annotations don't have annotation values themselves but a reference to the ref annotation 
	 * (whos value is their or their ref's value).
	 * 
	 * @param transcription the transcription to ingest
	 * @param con the connection of the database to fill
	 * @return the counts of tiers and annotations of the transcription
	 */
	private Stats ingest(AnnexTranscription transcription, Connection con) {
		Stats stats = new Stats();
	    HashMap objectMap;
        int tierCount;
		try {
			Statement st = con.createStatement();
	      	// clean database
			st.executeUpdate("DELETE FROM tiers");
			st.executeUpdate("DELETE FROM annotations");

			objectMap = new HashMap();
			int tierIndex = 0, annotationIndex = 0;
			// just count tiers and annotations
			tierCount = transcription.getTiers().size();
			stats.nTiers = tierCount;
			// The first pass only numbers tiers and annotations, so the second pass can resolve
			// parent tiers and ref annotations that come later in the list. Ids follow list order:
			// tiers with 2 and 3 annotations give ann_id 0-1 to tier 0 and 2-4 to tier 1.
			for (int t = 0; t < tierCount; t++) {
				AnnexTier tier = (AnnexTier) transcription.getTiers().get(t);
				// make map and set tier index as value ( int)
				objectMap.put(tier, new Integer(tierIndex++));
				int aLeft = tier.annotations.size();
				stats.nAnnotations += aLeft;
				for (int a = 0; a < aLeft; a++) {
					AnnexAnnotation annotation = (AnnexAnnotation) tier.annotations.get(a);
					objectMap.put(annotation, new Integer(annotationIndex++));
					// annotationsSize is the total character count of all annotation values.
					stats.annotationsSize += ((String) annotation.value).length();
				}
			}
			// now make prepared statements for insertion
			PreparedStatement ps1 = con.prepareStatement("INSERT INTO annotations VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
			PreparedStatement ps2 = con.prepareStatement("INSERT INTO tiers VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// tid is for ref annotations interconnections in the targeted table
			tierIndex = 0;
			annotationIndex = 0;
			for (int t = 0; t < tierCount; t++) {
				AnnexTier tier = (AnnexTier) transcription.getTiers().get(t);
				int tid;
				// A tier without a parent tier gets ref_tier_id -1, and an annotation without ref
				// annotation gets ref_ann_id -1.
				if (tier.parentTier != null) {
					tid = ((Integer) objectMap.get(tier.parentTier)).intValue();
				} else {
					tid = -1;
				}
				int aLeft = tier.annotations.size();
				// insert this tier
				ps2.setInt(1, tierIndex);
				ps2.setString(2, tier.name);
				ps2.setString(3, tier.type);
				ps2.setString(4, tier.defaultLocale);
				ps2.setString(5, tier.participant);
				ps2.setInt(6, aLeft);
				ps2.setInt(7, tid);
				ps2.setInt(8, transcription.getType());
				ps2.setString(9, transcription.getNodeId());
				ps2.executeUpdate();
				// now insert annotations for this tier
				for (int a = 0; a < aLeft; a++) {
					AnnexAnnotation annotation = (AnnexAnnotation) tier.annotations.get(a);
					if (annotation.refAnnotation != null) {
						tid = ((Integer) objectMap.get(annotation.refAnnotation)).intValue();
					} else {
						tid = -1;
					}
					ps1.setInt(1, annotationIndex++);
					ps1.setString(2, (String) annotation.value);
					// ann_position is the 0-based index within the tier. getHits combines it with
					// n_annotations to fetch the context.
					ps1.setInt(3, a);
					ps1.setLong(4, annotation.beginTime); 
					ps1.setLong(5, annotation.endTime);
					ps1.setInt(6, tid);
					ps1.setBoolean(7, annotation.isTimeAligned);
					ps1.setInt(8, tierIndex);
					ps1.executeUpdate();
				} // annotations
				tierIndex++;
			}
			st.close();
			ps1.close();
			ps2.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stats;
	}

	
	// implementations for now just use the first element of the search string / search mode lists 
	
	/**
	 * Returns whether the given string contains the regular expression set.
	 * 
	 * @param input the text to match the expression to
	 * @return true if there was a match
	 */
	public static boolean match(String input){
		// This runs from inside the SQL query, one row at a time, and uses only the first compiled
		// pattern. doQuery must therefore fill regExpPatterns before the query thread starts,
		// which it does.
		Pattern pat = (Pattern) regExpPatterns.get(0);
		Matcher vergelijker = pat.matcher(input);
		return vergelijker.find();
	}
	
	/**
	 * Returns whether the given string does not contain the regular expression set.
	 * 
	 * @param input the text to match the expression to
	 * @return true if there was no match
	 */
	public static boolean matchNot(String input){
		Pattern pat = (Pattern) regExpPatterns.get(0);
		Matcher vergelijker = pat.matcher(input);
		return !(vergelijker.find());
	}
	
	/**
	 * Counts how many times the pattern occurs in the given text.
	 * 
	 * @param annotation the string to search in
	 * @return the number of hits in the annotation
	 */
	static int countHitsInAnnotation(String annotation, String pattern, Pattern pat, String searchMode) {
		int offset = 0, count = 0;
		
		if (searchMode.equals(REGEXP)) {
			Matcher vergelijker = pat.matcher(annotation);
			if (vergelijker.find()) {
				count++;
				while (vergelijker.find()) {
					count++;
				}
			}
		} else if (searchMode.equals(SUBSTRING_CASE_INSENS)) { 
			pattern = pattern.toLowerCase();
			annotation = annotation.toLowerCase();
			offset = annotation.indexOf(pattern);
			while (offset >= 0) {
				count++;
				// Searching again from offset + 1 counts overlapping occurrences: "aa" in "aaaa"
				// counts 3. The regular expression branch counts non-overlapping matches.
				// An empty pattern is found at every index up to the end, where indexOf would find
				// it again and again.
				if (offset >= annotation.length()) break;
				offset = annotation.indexOf(pattern, offset + 1);
			}
		} else { // case sensitive
	    	offset = annotation.indexOf(pattern);
	    	while (offset >= 0) {
	      		count++;
	      		if (offset >= annotation.length()) break;
	      		offset = annotation.indexOf(pattern, offset + 1);
	    	}
		}
	    
	    return count;
	}
	  
	static int getHitPosition(String annotation, int hitNum, String pattern, Pattern pat, String searchMode) {
		int offset = 0;
		
		// search mode is "not .." type
		if (searchMode.startsWith(" NOT")) {
			return 0;
		}
		
		if (searchMode.equals(REGEXP)) {
			Matcher vergelijker = pat.matcher(annotation);
			if (vergelijker.find()) {
				hitNum--;
				while (hitNum > 0) {
					vergelijker.find();
					hitNum--;
				}
				offset = vergelijker.start();
			}
		} else if (searchMode.equals(SUBSTRING_CASE_INSENS)) { 
			pattern = pattern.toLowerCase();
			annotation = annotation.toLowerCase();
			offset = annotation.indexOf(pattern);
			hitNum--;
			while (hitNum > 0) {
				offset = annotation.indexOf(pattern, offset + 1);
				hitNum--;
			}
		} else if (searchMode.equals(SUBSTRING_CASE_SENS)) {
	    	offset = annotation.indexOf(pattern);
			hitNum--;
			while (hitNum > 0) {
				offset = annotation.indexOf(pattern, offset + 1);
				hitNum--;
			}    	
		}
		// Exact modes and an unsuccessful search fall back to the start of the annotation.
		if (offset < 0) {
			offset = 0;
		}
	    return offset;
	}
	  
	static int getHitLength(String annotation, int hitNum, String pattern, Pattern pat, String searchMode) {

        // Non-regexp modes use the pattern length as hit length.
        int length = pattern.length();
		
		// search mode is "not .." type
		if (searchMode.startsWith(" NOT")) {
			return annotation.length();
		}
		if (searchMode.equals(REGEXP)) {
			Matcher vergelijker = pat.matcher(annotation);
		
			if (vergelijker.find()) {
				hitNum--;
				while (hitNum > 0) {
					vergelijker.find();
					hitNum--;
				}
				length = vergelijker.end() - vergelijker.start();
			}
		}
		return length;
	}
	
	private class QueryExecutor implements Runnable {
		
	    private String pattern = "";
	    private boolean fullStatistics;
	    private String queryString;

	    public QueryExecutor() {
	    	try {
	    	pattern = (String) patterns.get(0);
	    	fullStatistics = false;
	    	
	    	// Modes are compared with equals, leading space included, so callers must pass the
	    	// strings returned by getSearchModes.
	    	String searchMode = (String) modes.get(0);
	    	if (searchMode.equals(EXACT_CASE_SENS)) {
	    		// Single quotes are doubled so the pattern stays inside the SQL string literal.
	    		pattern = "annotation" +
	    			" = " +
	    			"'" + ((String) patterns.get(0)).replace("'", "''") + "'";  
	    	} else if (searchMode.equals(EXACT_CASE_INSENS)) {
	    		pattern = "LCASE(annotation)" + 
				" = " +
				"'" + ((String) patterns.get(0)).toLowerCase().replace("'", "''") + "'";	    		
	    	} else if (searchMode.equals(SUBSTRING_CASE_SENS)) {
	    		pattern = "annotation" + 
	    			" LIKE " +
	    			"'%" + escape((String) patterns.get(0)) + "%' ESCAPE '±'";	    				    			
	    		fullStatistics = true;
	    	} else if (searchMode.equals(SUBSTRING_CASE_INSENS)) {
	    		pattern = "LCASE(annotation)" + 
				" LIKE " +
				"'%" + escape((String) patterns.get(0)).toLowerCase() + "%' ESCAPE '±'";	    		
	    		fullStatistics = true;
	    	} else if (searchMode.equals(REGEXP)) {
	    		// HSQLDB calls the static method match by its quoted, fully qualified name once
	    		// per row, so match and matchNot must stay public and static under this class
	    		// name. They read the Pattern compiled in doQuery.
	    		pattern = "\"mpi.annex.search.HSQLDBQuery.match\"" + "(annotation)"; 
	    		fullStatistics = true;
	    	} else if (searchMode.equals(NOT_EXACT_CASE_SENS)) {
	    		pattern = "annotation" +
	    			" != " +
	    			"'" + ((String) patterns.get(0)).replace("'", "''") + "'";  
	    	} else if (searchMode.equals(NOT_EXACT_CASE_INSENS)) {
	    		pattern = "LCASE(annotation)" + 
				" != " +
				"'" + ((String) patterns.get(0)).toLowerCase().replace("'", "''") + "'";	    		
	    	} else if (searchMode.equals(NOT_SUBSTRING_CASE_SENS)) {
	    		pattern = "annotation" + 
    			" NOT LIKE " +
    			"'%" + escape((String) patterns.get(0)) + "%' ESCAPE '±'";	    				    			
	    	} else if (searchMode.equals(NOT_SUBSTRING_CASE_INSENS)) {
	    		pattern = "LCASE(annotation)" + 
				" NOT LIKE " +
				"'%" + escape((String) patterns.get(0)).toLowerCase() + "%' ESCAPE '±'";	    		
	    	} else if (searchMode.equals(NOT_REGEXP)) {
	    		pattern = "\"mpi.annex.search.HSQLDBQuery.matchNot\"" + "(annotation)"; 
	    	}else{
	    		return;
	    	}
	    	queryString = "SELECT ann_id, annotation FROM annotations WHERE " + pattern;
	    	
	    	String tierConstraint = "";
	    	// tier name/type constraint, closes the sub select bracket
	    	if (!((String) constraints.get(0)).equals(ALL_TIERS_LABEL)) {
	    		if (((String) constraints.get(0)).startsWith(TIER_NAME_LABEL)) {
	    			// The constraint ends with ')' to close the sub-select opened where it is
	    			// appended to queryString. Single quotes are doubled for the SQL literal.
	    			tierConstraint = "tier_name = '" + ((String) constraints.get(0)).substring(TIER_NAME_LABEL.length()).replace("'", "''") + "')";
	    		} else if (((String) constraints.get(0)).startsWith(TIER_TYPE_LABEL)) {
	    			tierConstraint = "tier_type = '" + ((String) constraints.get(0)).substring(TIER_TYPE_LABEL.length()).replace("'", "''") + "')";
	    		} else if (((String) constraints.get(0)).startsWith(PARTICIPANT_LABEL)) {
	    			tierConstraint = "participant = '" + ((String) constraints.get(0)).substring(PARTICIPANT_LABEL.length()).replace("'", "''") + "')";	
	    		}
	    	}
	    	
	    	// this should work well for empty strings as well, some spaces don't matter (although it looks a bit ugly)
	    	System.out.println("tier constraint: " + tierConstraint);
	    	if (tierConstraint.length() > 0) {
	    		queryString += " AND ann_tier_id IN (SELECT tier_id FROM tiers WHERE " + tierConstraint;
	    	}
	    	System.out.println("qString: " + queryString);
	    	} catch (Exception ee) {
	    		
	    	}
	    }

	    public void run() {
	    	ResultSet rs;
	      File file = null;
	      AnnexTranscription transcription;
	      Stats stats;

	      	for (int i = 0; i < eafFiles.size(); i++) {
	      		file = (File) eafFiles.get(i);
        
	      		if (file.exists()) {
	      			try {
                		transcription = new AnnexTranscription(file.getName(), 0, file);
                		if (transcription.isValid()) {
						    stats = ingest(transcription, queryCon);
						    statistics.nAnnotationsSearched += stats.nAnnotations;
						    rs = querySt.executeQuery(queryString);
            	
						    while (rs.next()) {
						        statistics.nAnnotationsWithHit++;
						        int annId = rs.getInt(1);
						        int hitNum = 1;
						        // Exact and NOT modes count one hit per matching annotation.
						        // Substring and regular expression modes count every occurrence.
						        if (fullStatistics) {
						          String annValue = rs.getString(2);
						          hitNum = countHitsInAnnotation(annValue, (String) patterns.get(0), (Pattern) regExpPatterns.get(0), (String) modes.get(0));
						        }
						        for (int h = 0; h < hitNum; h++) {
						          // nHits keeps counting past the limit for the statistics, but
						          // only the first MAX_HITS_TO_BE_VIEWED_OR_SAVED hits are stored.
						          // hitFileId holds the index into eafFiles, so getHits needs the
						          // same list.
						          if (statistics.nHits < MAX_HITS_TO_BE_VIEWED_OR_SAVED) {
						            hitAnnId[statistics.nHits] = annId;
						            hitFileId[statistics.nHits] = i;
						          }
						          statistics.nHits++;
						        }
                  		}
                }
                else{
                    System.out.println("invalid");
                }
            } catch (Exception e) { 
            	e.printStackTrace();
            }			
	      	}
        
	      	// Progress is i / size until the last file. For example, 4 files report 0, 0.25 and
	      	// 0.5, and then 1.
	      	if(i < eafFiles.size() - 1) {
	      		statistics.progress = (i / (float) eafFiles.size());
	      	} else {
	      		statistics.progress = 1;
	      	}
        
	      	// Cancellation is checked only between files.
	      	if(!keepExecuting) break;
	      }
	      isExecuting = false;
	    }
	    
	    /**
	     * This escapes text for a LIKE pattern using '±' as escape character, matching ESCAPE '±'
	     * in the query. '±' must be doubled first, otherwise the escapes added by the later steps
	     * would be doubled too. Example: 50%_a'b becomes 50±%±_a''b.
	     */
	    private String escape(String unescapedString) {
	    	unescapedString = unescapedString.replaceAll("±", "±±");
	    	unescapedString = unescapedString.replaceAll("%", "±%");
	    	unescapedString = unescapedString.replaceAll("'", "''");
	    	unescapedString = unescapedString.replaceAll("\"", "±\"");
	    	unescapedString = unescapedString.replaceAll("_", "±_");
	    	
	    	return unescapedString;
	    }
	}
}
