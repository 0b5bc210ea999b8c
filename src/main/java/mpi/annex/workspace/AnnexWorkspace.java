package mpi.annex.workspace;

import java.util.ArrayList;

/**
 * A user's workspace: the items in the order they were added.
 */
public class AnnexWorkspace {
	private String uid;
	private ArrayList items = new ArrayList();

	public AnnexWorkspace(String uid) {
		this.uid = uid;
	}

	public ArrayList getWSItems() {
		return items;
	}

	public void addWSItem(AnnexWSItem item) {
		items.add(item);
	}
}
