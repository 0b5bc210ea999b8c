package mpi.annex.oldsearch;

import java.util.ArrayList;

public class SearchClient {
	public SearchClient(Object unused) {
	}

	public ArrayList find(String sessionId, ArrayList inAttrId, ArrayList inAttrVal, ArrayList exAttrId, ArrayList exAttrVal,
			Object unused, ArrayList nodeIds) {
		return new ArrayList();
	}

	public ArrayList getHitInfo(Long id, int from, int to) {
		return new ArrayList();
	}
}
