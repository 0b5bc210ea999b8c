/*
 * Stand-in for the archive's mpi.corpusstructure.NodeIdUtils (outside code that can't be had
 * here). A node id is "MPI" and a number and '#', like MPI1234#; its handle is the archive's
 * handle prefix, '/', and "00-MPI1234".
 */
package mpi.corpusstructure;

public class NodeIdUtils {
	public static String handleToNodeId(String handle, String prefix) {
		String start = prefix + "/00-";
		if (handle == null || !handle.startsWith(start) || !handle.substring(start.length()).matches("MPI[0-9]+")) {
			return "INVALID";
		}
		return handle.substring(start.length()) + "#";
	}

	public static String nodeIdToHandle(String nodeId, String prefix) {
		return prefix + "/00-" + nodeId.substring(0, nodeId.length() - 1);
	}
}
