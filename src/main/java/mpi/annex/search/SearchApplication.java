package mpi.annex.search;

import java.awt.Color;
import java.util.ArrayList;

/**
 * The interface that should be implemented by a host application using
 * a search panel
 *
 */
public interface SearchApplication{
	/**
	 * Returns the background color for the search panel 
	 */
	public Color getBackgroundColor();

	/**
	 * Panels are prompted the get the domain
	 * 
	 * @return an ArrayList containing File objects or String objects
	 * representing the documents to be queried
	 */
	public ArrayList getDomain();	

	/**
	 * Show an annotation in an external viewer
	 *
	 * @param file the media file
	 * @param tier the tier name
	 * @param startTime the startTime of the annotation in ms
	 * @param endTime the endTime of the annotation in ms
	 */
	public void showInViewer(String file, String tier, long startTime, long endTime);
}
