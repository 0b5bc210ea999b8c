package mpi.annex.search;

import java.util.ArrayList;

/**
 * A search over the index tables of the search database.
 */
public class SearchQuery {
	public SearchQuery(String url, String usr, String pwd) {
	}

	public String[] getSearchModes() {
		return new String[0];
	}

	public boolean setDomain(ArrayList nodeIds, ArrayList tierNames, ArrayList tierTypes) {
		return false;
	}

	public void setPattern(String pattern, String mode) {
	}

	public void execute() {
	}

	public void cancel() {
	}

	public SearchStatistics getStatistics() {
		return new SearchStatistics();
	}

	public ArrayList getHits(int from, int to) {
		return new ArrayList();
	}
}
