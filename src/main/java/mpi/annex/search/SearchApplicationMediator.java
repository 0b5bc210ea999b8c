package mpi.annex.search;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Functionality which is needed by the search panels in a host application.
 */

public class SearchApplicationMediator implements SearchPanelMediator{
	private SearchApplication application;
	private SearchDefinitionPanel searchDefinitionPanel;
	private SearchResultPanel searchResultPanel;
	private ArrayList domain;
	private HSQLDBQuery query;
	private ArrayList bufferedHits;
    
	public SearchApplicationMediator(SearchApplication sa, ArrayList domain){
		application = sa;
        this.domain = domain;
		bufferedHits = new ArrayList();
		// The query is given the domain at construction, so it can be searched before setDomain is
		// ever called.
		query = new HSQLDBQuery();
        query.setDomain(this.domain);
	}	

    ///////////////////////////////////////////////
	public JPanel getSearchResultPanel(){
		// Each call builds a new panel and replaces the one doQuery updates. This must be called
		// before doQuery, or doQuery fails on a null panel.
		searchResultPanel = new SearchResultPanel(this);
		return searchResultPanel;
	}	
	///////////////////////////////////////////////

	///////////////////////////////////////////////
	public JPanel getSearchDefinitionPanel(){
		// Must be called before queryStopped, which forwards to this panel.
		searchDefinitionPanel = new SearchDefinitionPanel(this);
		return searchDefinitionPanel;
	}	
	///////////////////////////////////////////////

	/**
	 * The search query is processed
	 */
	public void doQuery(ArrayList patterns, ArrayList modes, ArrayList constraints){
		// The buffer is emptied first so that getHits refills it from index 0 with the new query's
		// hits.
		bufferedHits.clear();
		query.doQuery(patterns, modes, constraints);
		searchResultPanel.startUpdating();
	}

	/**
	 * Return the categories p1, ... p3
	 */
	public ArrayList getPatterns(){
		return query.getPatterns();
	}

	/**
	 * Return the categories c1, ... c3
	 */
	public ArrayList getModes(){
		return query.getModes();
	}

	/**
	 * Return the categories r1.2, r2.3
	 */
	public ArrayList getConstraints(){
		return query.getConstraints();
	}

	/**
	 * Not yet implemented
	 */
	public void cancelQuery(){
	}

	/**
	 * Called when the query operation is terminated 
	 */
	public void queryStopped(){
		searchDefinitionPanel.queryStopped();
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
		application.showInViewer(file, tier, startTime, endTime);
	}

	/**
	 * Return the latest search statistics.
	 */
	public SearchStatistics getSearchStatistics(){
		return query.getSearchStatistics();
	}
	
	/**
	 * delivers a list of Hit objects, containing the hitdata
	 */
	public List getHits(int start, int stop){
		// A start at or past the total hit count gives an empty view instead of asking the query
		// for more.
		if(query.getSearchStatistics().nHits <= start){
			return bufferedHits.subList(0,0);
		}

		int nExistingHits = bufferedHits.size();
		// Hits are fetched lazily and only appended after the ones already buffered. For example,
		// with 20 buffered and a request for 10 to 30, only hits 20 to 30 are fetched.
		if(stop > nExistingHits){
			ArrayList newHits = query.getHits(nExistingHits, stop);
			for(int i = 0; i < newHits.size(); i++){
					bufferedHits.add(newHits.get(i));
			}
		}
		
		int high;
		// The query may return fewer hits than asked for, so the end is clamped to the buffer
		// size. If only 5 more arrive, the view is 10 to 25.
		if(stop < bufferedHits.size()){
			high = stop;
		}else{
			high = bufferedHits.size();
		}

		// This is a view backed by the buffer, so it becomes invalid once the next doQuery clears
		// the buffer.
		return bufferedHits.subList(start, high);
	}

	
	/**
	 * Get the domain of searchable documents
	 */
	public boolean setDomain(){
		ArrayList newDomain = application.getDomain();
		// A null from the application keeps both the current domain and the query's domain
		// unchanged.
		if(newDomain != null){
			domain = newDomain;
			query.setDomain(domain);
			return true;
		}else{ return false;}
	}

    /**
	 * Check if there are errors in the domain, take appropriate action
	 */

	public void checkForDomainErrors(){
		ArrayList problemFiles = query.getProblemFiles();
		if(problemFiles.size() > 0 ){
			// The domain is taken back from the query, so getDomainSize reflects what the query
			// holds after it finds problem files.
			domain = query.getDomain();
			String b = "";
			for(int i = 0; i < problemFiles.size(); i++){
				// Each problem entry must be a File, or this cast fails.
				b += ((File)problemFiles.get(i)).getAbsolutePath() + "\n";
			}

			JOptionPane.showMessageDialog(null, b, 
										  "Not Searchable Files",
										  JOptionPane.ERROR_MESSAGE);
		}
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
		return query.getDomainInitializationProgress();
	}
	/**
	 * Return the size of the doamin
	 */
	public int getDomainSize(){
		return domain.size();
	}

	/**
	 * Return a list of possible searchmodes
	 */
	public String[] getSearchModes(){
		return query.getSearchModes();
	}

	/**
	 * Return the participants that are present in the domain. This list is
	 * needed when generating the select participants panel.
	 *
	 * @return an ArrayList containing the participants.
	 */
	public ArrayList getParticipants(){
		return query.getParticipants();
	}

	/**
	 * Return the tier names that are present in the domain.
	 * 
	 * @return an ArrayList containing the tier names.
	 */
	public ArrayList getTierNames(){
		return query.getTierNames();	
	}

	public ArrayList getTierTypes(){
		return query.getTierTypes();
	}

    /**
     * This should be set because there are different background colors in
     * different programs.  
     *
     * @return the background color to be used in the SearchPanel.
     */
	public Color getBackgroundColor(){
		return application.getBackgroundColor();
	}
}
