/*
 * Declares the calls a search panel makes on its controller: domain choice, errors and
 * initialization progress, the mode and tier-constraint choices, running or cancelling queries as
 * index-aligned lists of patterns, modes and constraints, reading statistics and hit ranges, and
 * showing a hit's file, tier and time span in a viewer.
 */
package mpi.annex.search;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * An interface of mediator for the search panels.
 **/

public interface SearchPanelMediator  {

    public Color getBackgroundColor();

    public boolean setDomain();

    public void checkForDomainErrors();

    public float getDomainInitializationProgress();

    public int getDomainSize();

    public String[] getSearchModes();

    public ArrayList getTierNames();

    public ArrayList getTierTypes();

    public ArrayList getParticipants();

    public void doQuery(ArrayList patterns, ArrayList modes, ArrayList constraints);

    public void cancelQuery();

    public SearchStatistics getSearchStatistics();

    public List getHits(int from, int to);

    public void queryStopped();

    public ArrayList getPatterns();

    public ArrayList getModes();

    public ArrayList getConstraints();

    public void showInViewer(String fileName, String tierName, long beginTime, long endTime);
}
