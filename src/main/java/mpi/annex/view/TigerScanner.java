package mpi.annex.view;

import java.util.ArrayList;

/**
 * Lists the sentences of a TIGER-XML file.
 */
public class TigerScanner {
	public ArrayList scan(String filepath) {
		return new ArrayList();
	}
}
