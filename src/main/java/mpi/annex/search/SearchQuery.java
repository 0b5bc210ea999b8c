package mpi.annex.search;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

import mpi.annex.util.AnnexUtil;

import org.apache.log4j.Logger;

/**
 * A search over the index tables of the search database (search.tiers and search.annotations, as
 * the ingester writes them). The search runs in a thread of its own, one node of the domain after
 * another, so that the statistics can be polled while it runs. The modes and the counting of hits
 * are HSQLDBQuery's, so the desktop search and the web search count alike.
 */
public class SearchQuery {
	private static Logger logger = Logger.getLogger("ANNEX.SearchQuery");

	/** As HSQLDBQuery, and as many as the applet saves: more hits are counted but not kept. */
	private static final int MAX_HITS = 10000;
	/** Annotations of context on each side of a hit, from the same tier. */
	private static final int N_CONTEXT = 3;

	private String url, usr, pwd;
	private Connection con;

	private ArrayList nodeIds = new ArrayList();
	private ArrayList tierNames = new ArrayList();
	private ArrayList tierTypes = new ArrayList();
	private String pattern = "";
	private String mode = HSQLDBQuery.SUBSTRING_CASE_INSENS;
	private Pattern regExp;

	private SearchStatistics statistics = new SearchStatistics();
	/** Per kept hit: {ann_id, number of the hit within its annotation (from 1)}. */
	private ArrayList hits = new ArrayList();
	private Thread searchThread;
	private volatile boolean keepSearching;

	public SearchQuery(String url, String usr, String pwd) {
		this.url = url;
		this.usr = usr;
		this.pwd = pwd;
	}

	public String[] getSearchModes() {
		return HSQLDBQuery.searchModes;
	}

	/**
	 * Sets the nodes to search and the tiers within them; an empty name or type list does not
	 * restrict the tiers. A running search is stopped first. False when the index cannot be
	 * reached.
	 */
	public boolean setDomain(ArrayList nodeIds, ArrayList tierNames, ArrayList tierTypes) {
		cancel();
		this.nodeIds = new ArrayList(nodeIds);
		this.tierNames = new ArrayList(tierNames);
		this.tierTypes = new ArrayList(tierTypes);
		try {
			connection();
			return true;
		} catch (Exception e) {
			logger.error("No search index at " + url + ": " + e);
			return false;
		}
	}

	/**
	 * Regular expressions are compiled here, as java.util.regex reads them, since the applet
	 * checks them that way. One that does not compile is logged and then matches nothing.
	 */
	public void setPattern(String pattern, String mode) {
		// A running search must not count with the new pattern, nor its hits be read with it.
		cancel();
		this.pattern = pattern;
		this.mode = mode;
		regExp = null;
		if (mode.toLowerCase().indexOf("regular") >= 0) {
			try {
				regExp = Pattern.compile(pattern);
			} catch (Exception e) {
				logger.error("Not a regular expression: " + pattern);
			}
		}
	}

	/**
	 * Starts the search of the domain in the background, after stopping a running one; progress
	 * reaches 1 when it is done.
	 */
	public void execute() {
		cancel();
		synchronized (this) {
			statistics.reset();
			hits.clear();
		}
		keepSearching = true;
		searchThread = new Thread(new Searcher());
		searchThread.start();
	}

	/**
	 * Stops the search between two nodes and returns once it has stopped, so progress stays at the
	 * share of nodes done.
	 */
	public void cancel() {
		keepSearching = false;
		if (searchThread != null) {
			try {
				searchThread.join();
			} catch (InterruptedException e) {
			}
			searchThread = null;
		}
	}

	/** A copy, so that the four numbers belong together. */
	public synchronized SearchStatistics getStatistics() {
		SearchStatistics copy = new SearchStatistics();
		copy.progress = statistics.progress;
		copy.nAnnotationsSearched = statistics.nAnnotationsSearched;
		copy.nAnnotationsWithHit = statistics.nAnnotationsWithHit;
		copy.nHits = statistics.nHits;
		return copy;
	}

	/** The search thread: the annotations of the domain's tiers of each node in turn. */
	private class Searcher implements Runnable {
		public void run() {
			try {
				Connection con = connection();
				PreparedStatement ps;
				synchronized (con) {
					ps = prepareDomainStatement();
				}
				for (int i = 0; i < nodeIds.size() && keepSearching; i++) {
					int searched = 0, withHit = 0, nHits = 0;
					ArrayList nodeHits = new ArrayList();
					synchronized (con) {
						ps.setString(1, (String) nodeIds.get(i));
						ResultSet rs = ps.executeQuery();
						while (rs.next()) {
							String annotation = rs.getString(2) == null ? "" : rs.getString(2);
							// As HSQLDBQuery, every annotation of the node counts as searched, also
							// those outside the tiers asked for.
							searched++;
							if ((tierNames.size() > 0 && !tierNames.contains(rs.getString(3)))
									|| (tierTypes.size() > 0 && !tierTypes.contains(rs.getString(4)))) {
								continue;
							}
							int n = countHits(annotation);
							if (n > 0) {
								withHit++;
								for (int h = 1; h <= n; h++) {
									nodeHits.add(new int[] { rs.getInt(1), h });
								}
								nHits += n;
							}
						}
						rs.close();
					}
					synchronized (SearchQuery.this) {
						statistics.nAnnotationsSearched += searched;
						statistics.nAnnotationsWithHit += withHit;
						statistics.nHits += nHits;
						for (int h = 0; h < nodeHits.size() && hits.size() < MAX_HITS; h++) {
							hits.add(nodeHits.get(h));
						}
						statistics.progress = (i + 1) / (float) nodeIds.size();
					}
				}
				ps.close();
			} catch (Exception e) {
				logger.error("Search failed: " + e);
			}
			// An empty domain is done at once; a search that failed ends too, or the applet would
			// poll it for ever.
			synchronized (SearchQuery.this) {
				if (keepSearching) {
					statistics.progress = 1;
				}
			}
		}
	}

	/** The annotations of one node (parameter 1), in their index order, with their tier's name and type. */
	private PreparedStatement prepareDomainStatement() throws Exception {
		return connection().prepareStatement("SELECT a.ann_id, a.annotation, t.tier_name, t.tier_type FROM search.annotations a "
				+ "JOIN search.tiers t ON a.ann_tier_id = t.tier_id WHERE t.node_id = ? ORDER BY a.ann_id");
	}

	/**
	 * As HSQLDBQuery counts: every occurrence in the substring and regular expression modes, one
	 * for an annotation that matches in the exact and the NOT modes, 0 for no match. A NOT mode is
	 * its positive mode with " NOT" in front.
	 */
	private int countHits(String annotation) {
		if (!Arrays.asList(HSQLDBQuery.searchModes).contains(mode) || (regExp == null && mode.toLowerCase().indexOf("regular") >= 0)) {
			return 0;
		}
		boolean not = mode.startsWith(" NOT");
		String positiveMode = not ? mode.substring(" NOT".length()) : mode;
		int n;
		if (positiveMode.equals(HSQLDBQuery.EXACT_CASE_SENS)) {
			n = annotation.equals(pattern) ? 1 : 0;
		} else if (positiveMode.equals(HSQLDBQuery.EXACT_CASE_INSENS)) {
			n = annotation.toLowerCase().equals(pattern.toLowerCase()) ? 1 : 0;
		} else {
			n = HSQLDBQuery.countHitsInAnnotation(annotation, pattern, regExp, positiveMode);
		}
		if (not) {
			return n == 0 ? 1 : 0;
		}
		return n;
	}

	/**
	 * Hits [from, to) of those kept so far, with their tier, transcription and context.
	 */
	public ArrayList getHits(int from, int to) {
		ArrayList result = new ArrayList();
		ArrayList wanted = new ArrayList();
		synchronized (this) {
			for (int h = Math.max(from, 0); h < to && h < hits.size(); h++) {
				wanted.add(hits.get(h));
			}
		}
		HashMap paths = new HashMap();
		try {
			synchronized (connection()) {
				PreparedStatement psHit = con.prepareStatement("SELECT a.annotation, a.position, a.begin_time, a.end_time, a.aligned, a.ann_tier_id, "
						+ "t.tier_name, t.tier_type, t.participant, t.node_id FROM search.annotations a JOIN search.tiers t ON a.ann_tier_id = t.tier_id WHERE a.ann_id = ?");
				PreparedStatement psContext = con.prepareStatement("SELECT position, annotation FROM search.annotations "
						+ "WHERE ann_tier_id = ? AND position BETWEEN ? AND ? AND position <> ? ORDER BY position");
				for (int h = 0; h < wanted.size(); h++) {
					int[] ref = (int[]) wanted.get(h);
					psHit.setInt(1, ref[0]);
					ResultSet rs = psHit.executeQuery();
					// The index was replaced since the search: the hit is gone.
					if (!rs.next()) {
						rs.close();
						continue;
					}
					SearchHit hit = new SearchHit();
					hit.annotation = rs.getString(1) == null ? "" : rs.getString(1);
					int position = rs.getInt(2);
					hit.positionInTier = position + 1;
					hit.beginTime = rs.getLong(3);
					hit.endTime = rs.getLong(4);
					hit.aligned = rs.getBoolean(5);
					int tierId = rs.getInt(6);
					hit.tierName = rs.getString(7);
					hit.tierType = rs.getString(8);
					hit.participant = rs.getString(9);
					hit.transcriptionNodeId = rs.getString(10);
					rs.close();
					if (!paths.containsKey(hit.transcriptionNodeId)) {
						paths.put(hit.transcriptionNodeId, AnnexUtil.getFilePathFor(hit.transcriptionNodeId));
					}
					hit.transcriptionName = (String) paths.get(hit.transcriptionNodeId);
					hit.hitNumberInAnnotation = ref[1];
					hit.hitPositionInAnnotation = HSQLDBQuery.getHitPosition(hit.annotation, ref[1], pattern, regExp, mode);
					hit.hitLength = HSQLDBQuery.getHitLength(hit.annotation, ref[1], pattern, regExp, mode);

					// Left context nearest first, as HSQLDBQuery gives it.
					psContext.setInt(1, tierId);
					psContext.setInt(2, position - N_CONTEXT);
					psContext.setInt(3, position + N_CONTEXT);
					psContext.setInt(4, position);
					rs = psContext.executeQuery();
					while (rs.next()) {
						String context = rs.getString(2) == null ? "" : rs.getString(2);
						if (rs.getInt(1) < position) {
							hit.leftContext.add(0, context);
						} else {
							hit.rightContext.add(context);
						}
					}
					rs.close();
					result.add(hit);
				}
				psHit.close();
				psContext.close();
			}
		} catch (Exception e) {
			logger.error("Could not read hits: " + e);
		}
		return result;
	}

	/** Its own connection to the index, opened when first needed and again after it closed. */
	private synchronized Connection connection() throws Exception {
		if (con == null || con.isClosed()) {
			con = DriverManager.getConnection(url, usr, pwd);
		}
		return con;
	}
}
