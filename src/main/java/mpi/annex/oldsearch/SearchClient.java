package mpi.annex.oldsearch;

import java.util.ArrayList;
import java.util.HashMap;

import mpi.annex.search.SearchHit;
import mpi.annex.search.SearchQuery;
import mpi.annex.util.AnnexUtil;

/**
 * The older search interface that Loader's demo= still uses, as a thin layer over the search
 * index's SearchQuery: find runs the search to its end and keeps it under an id, getHitInfo pages
 * through its hits.
 */
public class SearchClient {
	/** id (Long) -> SearchQuery, for this client's getHitInfo. */
	private HashMap queries = new HashMap();

	public SearchClient(Object unused) {
	}

	/**
	 * Searches the annotations of the given transcription nodes, on any tier, for the first text of
	 * inAttrVal as a substring; the other lists are not used.
	 *
	 * @return the number of hits (Integer) and the id (Long) of the search for getHitInfo
	 */
	public ArrayList find(String sessionId, ArrayList inAttrId, ArrayList inAttrVal, ArrayList exAttrId, ArrayList exAttrVal,
			Object unused, ArrayList nodeIds) {
		SearchQuery query;
		try {
			query = AnnexUtil.getSearchClient().createQuery();
		} catch (Exception e) {
			throw new IllegalStateException("No search index: " + e, e);
		}
		query.setDomain(nodeIds, new ArrayList(), new ArrayList());
		// the first mode: substring match, case insensitive
		query.setPattern((String) inAttrVal.get(0), query.getSearchModes()[0]);
		query.execute();
		// progress reaches 1 also when the search fails
		while (query.getStatistics().progress < 1) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				query.cancel();
				break;
			}
		}
		Long id = Long.valueOf(queries.size());
		queries.put(id, query);
		ArrayList result = new ArrayList();
		result.add(Integer.valueOf(query.getStatistics().nHits));
		result.add(id);
		return result;
	}

	/** The hits from index from up to (not including) to, as AnnotationInfo. */
	public ArrayList getHitInfo(Long id, int from, int to) {
		ArrayList hits = ((SearchQuery) queries.get(id)).getHits(from, to);
		ArrayList infos = new ArrayList();
		for (int i = 0; i < hits.size(); i++) {
			AnnotationInfo info = new AnnotationInfo();
			info.nodeId = ((SearchHit) hits.get(i)).transcriptionNodeId;
			infos.add(info);
		}
		return infos;
	}
}
