package mpi.annex.search;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Mediator implementation to connect to the searchpanel in the applet.
 *
 */
public class SearchAppletMediator implements SearchPanelMediator{
    /**
     * Every method here is empty or returns null, false or zero, so this mediator never delivers a
     * hit, pattern, domain or statistic.
     */
    public SearchAppletMediator(){
	}

	public void init(){}

	/**
	 * The search query is processed
	 */
	public void doQuery(ArrayList patterns, ArrayList modes, ArrayList constraints){
	}

	/**
	 * Show an annotation in an external viewer
	 *
	 * @param file the media file
	 * @param tier the tier name
	 * @param startTime the startTime of the annotation in ms
	 * @param endTime the endTime of the annotation in ms
	 */
	public void showInViewer(String file, String tier, long startTime, long endTime){
	}

	/**
	 * delivers a list of Hit objects, containing the hitdata
	 */
	public List getHits(int start, int stop){
		// Returns null rather than an empty list, so callers must check for null before using the
		// hits.
		return null;	
	}

	/**
	 * Called when the query operation is terminated 
	 */
	public void queryStopped(){}

	/**
	 * Called when the query operation is cancelled
	 */
	public void cancelQuery(){}

	/**
	 * Return the categories p1, ... p3
	 */
	public ArrayList getPatterns(){
		return null;
	}

	/**
	 * Return the categories c1, ... c3
	 */
	public ArrayList getModes(){
		return null;
	}

	/**
	 * Return the categories r1.2, r2.3
	 */
	public ArrayList getConstraints(){
		return null;
	}

	/**
	 * Return the latest search statistics.
	 */
	public SearchStatistics getSearchStatistics(){
		return null;
	}

	/**
	 * Try to get the domain of searchable documents 
	 *
	 * @return true|false represents success|failure of get domain operation 
     */
	public boolean setDomain(){
		// Always false, which reports that no domain could be obtained.
		return false;
	}

	/**
	 * Check if there are errors in the domain, take appropriate action
	 */
	public void checkForDomainErrors(){}

	/**
	 * Return the size of the doamin
	 */
	public int getDomainSize(){
		return 0;
	}

	/**
	 * Return a list of searchmodes
	 */
	public String[] getSearchModes(){
		return null;
	}

	/**
	 * Return a number representing the level of completion of the domain
	 * initialization process.
	 * A number between 0 and 1.0 inclusive where 0  is the
	 * initial state and 1 the completed state. 
	 * 
	 * @return the initialization progress of the domain.
	 */
	public float getDomainInitializationProgress(){
		// Fixed at 0, the initial state of the 0 to 1.0 progress range, so the domain never
		// reports as initialized.
		return 0.00f;
	}

    public Color getBackgroundColor(){
		return null;
	}

	public ArrayList getParticipants(){
		return null;
	}

	public ArrayList getTierNames(){
		return null;
	}

	public ArrayList getTierTypes(){
		return null;
	}
}
