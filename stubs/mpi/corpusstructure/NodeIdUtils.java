/*
 * Stand-in for the archive's mpi.corpusstructure.NodeIdUtils (outside code that can't be had
 * here). A node id is "MPI", a number and '#', like MPI1234#; its handle is the archive's handle
 * prefix, "/00-" and the number in 17 digits grouped by four, like 1839/00-0000-0000-0000-0123-4:
 * with a four-digit prefix, the 29 characters of the archive's handles.
 */
package mpi.corpusstructure;

public class NodeIdUtils {
	public static String handleToNodeId(String handle, String prefix) {
		String start = prefix + "/00-";
		if (handle == null || !handle.startsWith(start) || !handle.substring(start.length()).matches("([0-9]{4}-){4}[0-9]")) {
			return "INVALID";
		}
		return "MPI" + Long.parseLong(handle.substring(start.length()).replace("-", "")) + "#";
	}

	public static String nodeIdToHandle(String nodeId, String prefix) {
		String digits = String.format("%017d", Long.valueOf(nodeId.substring(3, nodeId.length() - 1)));
		return prefix + "/00-" + digits.replaceAll("([0-9]{4})(?=[0-9])", "$1-");
	}
}
