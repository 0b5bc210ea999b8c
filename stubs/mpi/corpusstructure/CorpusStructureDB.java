/*
 * Stand-in for the archive's corpus structure database (mpi.corpusstructure, outside code that
 * can't be had here). It answers from a PostgreSQL database of its own, whose schema is
 * stubs/corpusstructure.sql: a tree of nodes with their types, MIME types and file paths, and the
 * users that may see a node and what lies below it ("everybody" for public nodes).
 */
package mpi.corpusstructure;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

public class CorpusStructureDB {
	// The node itself and every node below it.
	private static final String SUBTREE = "WITH RECURSIVE sub(id) AS (SELECT id FROM cs.nodes WHERE id = ? "
			+ "UNION SELECT n.id FROM cs.nodes n JOIN sub ON n.parent = sub.id) ";
	// The node itself and every node above it.
	private static final String ANCESTORS = "WITH RECURSIVE up(id, parent) AS (SELECT id, parent FROM cs.nodes WHERE id = ? "
			+ "UNION SELECT n.id, n.parent FROM cs.nodes n JOIN up ON n.id = up.parent) ";

	private Connection con;

	public CorpusStructureDB(String url, String user, String password) throws Exception {
		con = DriverManager.getConnection(url, user, password);
	}

	public void close() {
		try { con.close(); } catch (Exception e) {}
	}

	public String getRootNodeId() {
		String[] roots = strings("SELECT id FROM cs.nodes WHERE parent IS NULL ORDER BY id", new Object[0]);
		return roots.length > 0 ? roots[0] : null;
	}

	/**
	 * The nodes below nodeId of the given type and MIME types that the user may see; a null user
	 * sees every node. A right given to everybody holds for every user.
	 */
	public String[] getDescendants(String nodeId, int nodeType, String[] mimeTypes, String user, boolean unused) {
		String sql = SUBTREE + "SELECT n.id FROM cs.nodes n JOIN sub ON n.id = sub.id "
				+ "WHERE n.id <> ? AND n.nodetype = ? AND n.mimetype = ANY (?)";
		ArrayList params = new ArrayList(Arrays.asList(new Object[] { nodeId, nodeId, Integer.valueOf(nodeType), mimeTypes }));
		if (user != null) {
			// What the user may see: the nodes given to the user or to everybody, and all below them.
			// Only the last SELECT n.id, not the one inside SUBTREE.
			sql = sql.replace(") SELECT n.id", "), vis(id) AS (SELECT nodeid FROM cs.access WHERE userid IN (?, 'everybody') "
					+ "UNION SELECT c.id FROM cs.nodes c JOIN vis ON c.parent = vis.id) SELECT n.id")
					+ " AND n.id IN (SELECT id FROM vis)";
			params.add(1, user);
		}
		return strings(sql + " ORDER BY n.id", params.toArray());
	}

	public String[] getDescendants(String nodeId, int nodeType, String mimeType) {
		return getDescendants(nodeId, nodeType, new String[] { mimeType }, null, false);
	}

	public Node getNode(String nodeId) {
		try {
			PreparedStatement ps = con.prepareStatement("SELECT nodetype, name, filepath FROM cs.nodes WHERE id = ?");
			ps.setString(1, nodeId);
			ResultSet rs = ps.executeQuery();
			Node node = null;
			if (rs.next()) {
				node = new Node(rs.getInt(1), rs.getString(2), rs.getString(3));
			}
			ps.close();
			return node;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String[] getParentNodes(String nodeId) {
		return strings("SELECT parent FROM cs.nodes WHERE id = ? AND parent IS NOT NULL", new Object[] { nodeId });
	}

	/** Whether the user, or everybody when user is "everybody", may see the node. */
	public boolean hasAccess(String user, String nodeId) {
		return strings(ANCESTORS + "SELECT up.id FROM up JOIN cs.access a ON a.nodeid = up.id WHERE a.userid = ?",
				new Object[] { nodeId, user }).length > 0;
	}

	public ArchiveRoots getArchiveRoots() {
		String[] prefix = strings("SELECT handleprefix FROM cs.archive", new Object[0]);
		return new ArchiveRoots(prefix.length > 0 ? prefix[0] : "");
	}

	private String[] strings(String sql, Object[] params) {
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				if (params[i] instanceof String[]) {
					ps.setArray(i + 1, con.createArrayOf("text", (String[]) params[i]));
				} else {
					ps.setObject(i + 1, params[i]);
				}
			}
			ResultSet rs = ps.executeQuery();
			ArrayList result = new ArrayList();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
			ps.close();
			return (String[]) result.toArray(new String[0]);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static class Node {
		private int nodeType;
		private String name;
		private String filePath;

		Node(int nodeType, String name, String filePath) {
			this.nodeType = nodeType;
			this.name = name;
			this.filePath = filePath;
		}

		public int getNodeType() {
			return nodeType;
		}

		public String getName() {
			return name;
		}

		public String getFilePath() {
			return filePath;
		}
	}

	public static class ArchiveRoots {
		private String handlePrefix;

		ArchiveRoots(String handlePrefix) {
			this.handlePrefix = handlePrefix;
		}

		public String getHandlePrefix() {
			return handlePrefix;
		}
	}
}
