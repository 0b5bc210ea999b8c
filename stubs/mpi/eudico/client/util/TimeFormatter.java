/*
 * Stand-in for mpi.eudico.client.util.TimeFormatter (outside code that can't be had here): a time
 * in milliseconds as hh:mm:ss.mmm.
 */
package mpi.eudico.client.util;

public class TimeFormatter {
	public static String toString(long ms) {
		return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}
}
