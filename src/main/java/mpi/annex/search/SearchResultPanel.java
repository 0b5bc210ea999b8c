package mpi.annex.search;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.MouseInputAdapter;

/**
 * Shows the running statistics of a search, a page of hits centred on the matched text, and lets
 * the hits be saved to a tab-separated file. Children are placed with setBounds, and the hit rows
 * are laid out again on every resize and page change.
 */
public class SearchResultPanel extends JPanel implements ActionListener, ItemListener{

    /** polling interval at which the search operation is polled for updated search statistics */
    private final int POLLING_INTERVAL = 500;

    /**
     * Caps the number of hits that are saved, and so the divisor of the save progress fraction.
     */
    private final int MAX_TO_BE_SAVED = 10000;

    /** two empty rows in the hitpanel so that all current hit labels will be hidden */
    private final int N_EMPTY_HIT_LINES = 2;

    /** reference to the panel's mediator */
    private SearchPanelMediator mediator;

    /** a timer that triggers this panel to pull the search statistics from the search object
     * (the resultset) at regular time intervals, e.g. every 0.5 seconds */
    private Timer pollTimer;

    /** a doubleclick listener that is registered at each label in the hit panel */
    private MouseListener mouseListener;

    /** this panel's dimension */
    private Dimension dimension;

    /** button to signal cancellation of the search */
    private JButton cancelButton;

    /** button for saving hits to file */
    private JButton saveButton;

    /** button to signal the display of the next batch of hits */
    private JButton nextButton;

    /** button to signal the display of the previous batch of hits */
    private JButton prevButton;

    /** shows the progress of the search or save operation */
    private JProgressBar progressBar;

    /** number of hits so far */
    private JLabel nHitsLabel;

    /** number of annotations with a hit */
    private JLabel nAnnotationsWithHitLabel;

    /** number of annotations investigated */
    private JLabel nAnnotationsSearchedLabel;

    /** popup menu for toggling balloon info on and off */
    private JPopupMenu popup;

    /** this item can be used to turn tooltips (info balloons) on and off */
    private JCheckBoxMenuItem infoBalloonToggle;

    /** The panel that contains all hit labels. */
    private JPanel hitPanel;

    /** maximum number of hit label rows */
    private final int MAX_VISIBLE_HITS = 100;

    /** vertical pixel position of the hit panel */
    private final int HIT_DISPLAY_Y = 80;

    /** height of a hit label in pixels */
    private int HIT_HEIGHT;

    /** array of all potentially visible hit labels */
    private JLabel[] hitLabels; // part of a string that is matched (the hit)

    /** array of all "prefix" labels */
    private JLabel[] prefixLabels; // part of a string before the hit

    /** array of all "postfix" labels */
    private JLabel[] postfixLabels; // part of the string after the hit

    /** array of all "left context" labels */
    private JLabel[] hitLabelsLeftContext; // labelled nonmatched part of the annotation on the left of the hit string

    /** array of all "right context" labels */
    private JLabel[] hitLabelsRightContext; // labelled nonmatched part of the annotation on the right of the hit string

    /** the label with hit numbers, placed at the bottom of the hit panel */
    private JLabel hitNrLabel;

    /** mapping from a hitlabel to the searchHit that it represents */
    private HashMap labelToHit;

    /** list of buffered search hits */
    private ArrayList bufferedHits;

    /** index of the first hit to be displayed */
    private int firstVisibleHitIndex;

    /** index of the last hit to be displayed */
    private int lastVisibleHitIndex;

    /** number of hits that fit in the hit panel */
    private int nrOfVisibleHits;

    /** number of hits so far */
    private int nHits;

    /** number of hits at the previous poll, to detect when there are new hits */
    private int nHitsPrev;

    /** number of annotations that have a hit */
    private int nAnnotationsWithHit;

    /** number of annotations that are investigated */
    private int nAnnotationsSearched;

    /** progress of the search operation */
    private float progress;

    /** a small font */
    private Font smallFont;

    /** a normal text font */
    private Font normalFont;

    /** font for the part of the matching string from an annotation that is matched by the
     * search expression */
    private Font hitFont;

    /** a font for context text */
    private Font contextFont;

    /** a monospaced font */
    private Font monoFont;

    /** an italics font */
    private Font italicFont;

    /** a bigger bold font */
    private Font boldFont;

    /** file for saving hits */
    private File saveFile;

    /** is SearchResultsPanel in the process of saving hits to file */
    private volatile boolean savingHits;

    /**
     * Constructor
     * @param mediator the mediator
     */
    public SearchResultPanel (SearchPanelMediator mediator){
        this.mediator = mediator;
        // With no layout manager, every child needs explicit bounds; newLayout positions the hit
        // panel from the current size.
        setLayout(null);
        setBackground(mediator.getBackgroundColor());
        mouseListener = new MouseHandler ();

        smallFont = new Font ("Serif", Font.PLAIN, 10);
        normalFont = new Font ("Serif", Font.PLAIN, 14);
        hitFont = new Font ("Serif", Font.BOLD, 14);
        contextFont = new Font ("Serif", Font.PLAIN, 14);
        monoFont = new Font ("Monospaced", Font.PLAIN, 14);
        italicFont = new Font("Serif", Font.ITALIC, 14);
        boldFont = new Font ("Serif", Font.BOLD, 20);

        JLabel hitsTitleLabel = new JLabel ("#hits");
        hitsTitleLabel.setFont (normalFont);
        hitsTitleLabel.setBounds(25, 10, 200, 20);
        add (hitsTitleLabel);

        nHitsLabel = new JLabel(":");
        nHitsLabel.setFont (monoFont);
        nHitsLabel.setBounds(200, 10, 200, 20);
        add (nHitsLabel);

        JLabel annotationsWithHitTitleLabel = new JLabel ("#annotations with a hit");
        annotationsWithHitTitleLabel.setFont(normalFont);
        annotationsWithHitTitleLabel.setBounds(25, 30, 200, 20);
        add (annotationsWithHitTitleLabel);
        nAnnotationsWithHitLabel = new JLabel(":");
        nAnnotationsWithHitLabel.setFont(monoFont);
        nAnnotationsWithHitLabel.setBounds(200, 30, 200, 20);
        add (nAnnotationsWithHitLabel);

        JLabel annotationsSearchedTitleLabel = new JLabel ("#annotations investigated");
        annotationsSearchedTitleLabel.setFont(normalFont);
        annotationsSearchedTitleLabel.setBounds(25, 50, 200, 20);
        add (annotationsSearchedTitleLabel);
        nAnnotationsSearchedLabel = new JLabel(":");
        nAnnotationsSearchedLabel.setFont(monoFont);
        nAnnotationsSearchedLabel.setBounds(200, 50, 200, 20);
        add (nAnnotationsSearchedLabel);

        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setString("");
        progressBar.setBounds(360, 50, 150, 20);
        progressBar.setVisible(true);
        add (progressBar);

        cancelButton = new JButton("Cancel");
        cancelButton.setBackground(mediator.getBackgroundColor());
        cancelButton.setBounds(520, 43, 90, 30);
        cancelButton.addActionListener(this);
        add(cancelButton);
        cancelButton.setVisible(false);

        saveButton = new JButton("Save Hits");
        saveButton.setBackground(mediator.getBackgroundColor());
        saveButton.setBounds(360, 5, 100, 30);
        saveButton.addActionListener(this);
        saveButton.setVisible(false);
        add(saveButton);


        hitPanel = new JPanel();
        hitPanel.setBackground(mediator.getBackgroundColor());
        hitPanel.setLayout(null);
        hitPanel.addMouseListener(mouseListener);
        add(hitPanel);

        prevButton = new JButton("<");
        // Zero bounds keep the page buttons out of sight until newLayout places them around the
        // hit panel's centre.
        prevButton.setBounds(0, 0, 0, 0);
        prevButton.addActionListener(this);
        prevButton.setBackground(mediator.getBackgroundColor());
        prevButton.setVisible(false);
        hitPanel.add(prevButton);

        nextButton = new JButton(">");
        nextButton.setBounds(0, 0, 0, 0);
        nextButton.addActionListener(this);
        nextButton.setBackground(mediator.getBackgroundColor());
        nextButton.setVisible(false);
        hitPanel.add(nextButton);

        labelToHit = new HashMap();

        hitLabels = new JLabel[MAX_VISIBLE_HITS];
        hitLabelsLeftContext = new JLabel[MAX_VISIBLE_HITS];
        hitLabelsRightContext = new JLabel[MAX_VISIBLE_HITS];
        prefixLabels = new JLabel[MAX_VISIBLE_HITS];
        postfixLabels = new JLabel[MAX_VISIBLE_HITS];

        for (int i=0; i<MAX_VISIBLE_HITS; i++){

            JLabel hitLabel = new JLabel();
            hitLabel.setFont(hitFont);
            hitLabel.setVisible(true);
            hitLabel.addMouseListener(mouseListener);
            hitPanel.add(hitLabel);
            hitLabels[i] = hitLabel;

            JLabel prefixLabel = new JLabel();
            prefixLabel.setFont(normalFont);
            prefixLabel.setVisible(true);
            prefixLabel.addMouseListener(mouseListener);
            hitPanel.add(prefixLabel);
            prefixLabels[i] = prefixLabel;

            JLabel postfixLabel = new JLabel();
            postfixLabel.setFont(normalFont);
            postfixLabel.setVisible(true);
            postfixLabel.addMouseListener(mouseListener);
            hitPanel.add(postfixLabel);
            postfixLabels[i] = postfixLabel;

            JLabel leftContextLabel = new JLabel();
            leftContextLabel.setFont(italicFont);
            leftContextLabel.setVisible(true);
            leftContextLabel.addMouseListener(mouseListener);
            hitPanel.add(leftContextLabel);
            hitLabelsLeftContext[i] = leftContextLabel;

            JLabel rightContextLabel = new JLabel();
            rightContextLabel.setFont(italicFont);
            rightContextLabel.setVisible(true);
            rightContextLabel.addMouseListener(mouseListener);
            hitPanel.add(rightContextLabel);
            hitLabelsRightContext[i] = rightContextLabel;


        }

        hitNrLabel = new JLabel();
        hitNrLabel.setFont(smallFont);
        hitNrLabel.setVisible(true);
        hitPanel.add(hitNrLabel);

        popup = new JPopupMenu();
        infoBalloonToggle = new JCheckBoxMenuItem("  enable info balloons");
        infoBalloonToggle.addActionListener(this);
        popup.add(infoBalloonToggle);


        // These ToolTipManager settings are shared by the whole application, not just this panel.
        // The dismiss delay of 1000000 ms (about 16.7 minutes) keeps a balloon up while the mouse
        // rests on it.
        ToolTipManager.sharedInstance().setInitialDelay (0);
        ToolTipManager.sharedInstance().setReshowDelay (0);
        ToolTipManager.sharedInstance().setDismissDelay (1000000);

        // Balloons start off and are switched on through the popup menu.
        ToolTipManager.sharedInstance().setEnabled (false);

        addComponentListener(new ComponentHandler ());
        dimension = new Dimension (670,500);
        setSize (dimension);

    }

    //////////////////////////////// Public methods ///////////////////////////////////////

    /**
     * Resets the hit display and starts polling the search statistics.
     */
    public void startUpdating(){
        // Stops any timer left from an earlier run so that only one timer drives the polling.
        if (pollTimer !=null) pollTimer.stop();

        nHits = 0;
        nHitsPrev = 0;
        firstVisibleHitIndex = 0;
        hitNrLabel.setBounds(0, 0, 0, 0);
        prevButton.setVisible(false);
        nextButton.setVisible(false);
        saveButton.setVisible(false);
        newLayout();

        pollTimer = new Timer (POLLING_INTERVAL, this);
        pollTimer.start();
        cancelButton.setVisible(true);
        progressBar.setString("Progress");

    }

    /**
     * Expects pollTimer to be set, by startUpdating or by starting a save.
     */
    public void stopUpdating(){
        pollTimer.stop();
        cancelButton.setVisible(false);

        newLayout();
        mediator.queryStopped();

    }


    /////////////////////////////// Implementation of ActionListener ///////////////////////

    /**
     * Handles the info balloon toggle, the cancel, save, previous and next buttons
     * and the polling timer events that update the search hits and statistics.
     *
     * @param ae the action event
     */
    public void actionPerformed(ActionEvent ae){
        Object source = ae.getSource();

        if (source==infoBalloonToggle){
            // Inverts the shared tooltip state rather than reading the check box, so both stay in
            // step only while nothing else toggles tooltips.
            boolean switchedOn = !ToolTipManager.sharedInstance().isEnabled();
            ToolTipManager.sharedInstance().setEnabled(switchedOn);

        } else if (source==cancelButton){

            // Clearing savingHits makes the saver thread stop after the batch it is writing. Lines
            // already flushed stay in the file.
            if (savingHits){
                savingHits = false;
                stopUpdating();
                JOptionPane.showMessageDialog(null, "Stopped saving hits", "Save Hits", JOptionPane.INFORMATION_MESSAGE);
                return;
            } else {
                mediator.cancelQuery();
                stopUpdating();
                progressBar.setString ("Canceled");

                // Saving is offered only when there is at least one hit.
                if(nHits>0) saveButton.setVisible(true);

                updateStatistics();
            }

        } else if (source==saveButton){
            if (savingHits){
                JOptionPane.showMessageDialog(
                null,
                "Already saving, press Cancel button to interrupt",
                "Save Hits",
                JOptionPane.INFORMATION_MESSAGE);

                return;
            }
            int returnVal;

            JFileChooser chooser = new JFileChooser();

            returnVal = chooser.showSaveDialog(SearchResultPanel.this);

            if (returnVal == JFileChooser.APPROVE_OPTION) {

                saveFile = chooser.getSelectedFile();

                if (saveFile.exists()){

                    int choice = JOptionPane.showConfirmDialog(
                        null,
                        saveFile.getName() + " already exists, overwrite?",
                        "Save Hits",
                        JOptionPane.YES_NO_OPTION);

                    // Any answer other than Yes (0), including closing the dialog, keeps the
                    // existing file.
                    if (choice != JOptionPane.YES_OPTION) return;

                }
                cancelButton.setVisible(true);
                savingHits = true;
                Thread saveThread = new Thread(new HitSaver());
                saveThread.start();
                // The save reuses the timer only to copy the saver's progress into the bar; see
                // the savingHits branch of the timer case.
                pollTimer = new Timer (POLLING_INTERVAL, this);
                pollTimer.start();

            }

        } else if (source==prevButton){
            if (savingHits) return;

            // Going back never goes below the first hit; at 0 there is no earlier page.
            firstVisibleHitIndex -= nrOfVisibleHits;
            if (firstVisibleHitIndex<=0){
                firstVisibleHitIndex = 0;
                prevButton.setVisible(false);
            }
            newLayout();
            if (nHits>lastVisibleHitIndex) nextButton.setVisible(true);

        } else if (source==nextButton){
            if (savingHits) return;

            // Paging forward needs no upper clamp here because the next button is hidden once the
            // hit count is no more than the page end.
            firstVisibleHitIndex += nrOfVisibleHits;
            if (firstVisibleHitIndex>0) prevButton.setVisible(true);
            newLayout();
            if (nHits<=lastVisibleHitIndex) nextButton.setVisible(false);

        } else if (source==pollTimer){

            if (savingHits){
                // While saving, progress is written by the saver thread. Returning here keeps the
                // search statistics from overwriting it.
                int p = (int) (progress*progressBar.getMaximum());
                progressBar.setValue(p);
                return;
            }

            updateStatistics();
            // A progress of 1 or more means the search has finished, so polling stops.
            if (progress>=1){
                stopUpdating();
                progressBar.setString("Ready");
                if(nHits>0) saveButton.setVisible(true);
            }

            if (nHits>lastVisibleHitIndex) nextButton.setVisible(true);

            // The page is laid out again only if the new hits can land on it. That is the case
            // when the page end lies beyond the count at the previous poll. The current page is
            // not redrawn for hits that fall after it.
            if (nHits>nHitsPrev){
                if (lastVisibleHitIndex>nHitsPrev) newLayout();
                nHitsPrev = nHits;
            }
        }
    }

    public void itemStateChanged(ItemEvent ie){

    }



    public Dimension getPreferredSize(){
        return dimension;
    }

    /**
     * Pulls the search statistics from the mediator and updates the labels and the progress bar.
     */
    private void updateStatistics(){

        SearchStatistics searchStatistics = mediator.getSearchStatistics();

        progress = searchStatistics.progress;
        nHits = searchStatistics.nHits;
        nAnnotationsWithHit = searchStatistics.nAnnotationsWithHit;
        nAnnotationsSearched = searchStatistics.nAnnotationsSearched;

        // Field width is the digit count of the larger counter plus one space. For example, 12345
        // gives int(0.1 + 4.09) + 2 = 6. The 0.1 keeps exact powers of ten such as 1000 from
        // rounding down. A zero counter gives log 0 = -Infinity, which casts to a large negative
        // value and is raised to 2 below.
        int intLength = (int) (0.1+Math.log(nAnnotationsSearched>nHits? nAnnotationsSearched:nHits)/Math.log(10))+2;
        if (intLength<2) intLength = 2;
        String formatPattern = ": %" + intLength + "d";

        nHitsLabel.setText(": " + formatInt(nHits, intLength));
        nAnnotationsWithHitLabel.setText(": " + formatInt(searchStatistics.nAnnotationsWithHit, intLength));
        nAnnotationsSearchedLabel.setText(": " + formatInt(searchStatistics.nAnnotationsSearched, intLength));

        int p = (int) (progress*progressBar.getMaximum());
        progressBar.setValue(p);

        if (progress==0) progressBar.setString ("");
        else if (progress==1) progressBar.setString ("READY");
    }

    /**
     * Left-pads with spaces to the given length. Longer numbers are returned unchanged.
     */
    private String formatInt(int i, int length){
        String s = Integer.toString(i);
        int n = length - s.length();
        if (n>0){
            for (int k=0; k<n; k++) s = " " + s;
        }
        return s;
    }
    /**
     * Clears the stored hits.
     */
    private void clearHits(){
        bufferedHits.clear();
        firstVisibleHitIndex = 0;
        nHitsPrev = 0;
        for (int i=0; i<MAX_VISIBLE_HITS; i++){
            hitLabels[i].setText("");
            hitLabels[i].setBounds(0,0,0,0);
            prefixLabels[i].setText("");
            prefixLabels[i].setBounds(0,0,0,0);
            postfixLabels[i].setText("");
            postfixLabels[i].setBounds(0,0,0,0);
            hitLabelsLeftContext[i].setText("");
            hitLabelsLeftContext[i].setBounds(0,0,0,0);
            hitLabelsRightContext[i].setText("");
            hitLabelsRightContext[i].setBounds(0,0,0,0);
        }

    }
    /**
     * Lays out the hit panel and fills the hit, prefix, postfix and context labels
     * with the currently visible batch of hits, centered on the hit strings.
     */
    private void newLayout(){

        // The hit panel fills the width minus 10 px on each side and the height below the
        // statistics rows.
        hitPanel.setBounds(10, HIT_DISPLAY_Y, getWidth()-20, getHeight()-HIT_DISPLAY_Y);

        int panelHalfWidth = hitPanel.getWidth()/ 2;
        prevButton.setBounds(panelHalfWidth-55, 0, 50, 26);
        nextButton.setBounds(panelHalfWidth+5, 0, 50, 26);

        List hits;
        int x, y, w;
        int PADDING = 5;

        y =20;
        // Row height comes from a sample string in the hit font plus padding, recomputed on each
        // layout.
        HIT_HEIGHT = getStringHeight("knoep", hitFont)+PADDING;

        labelToHit.clear();

        // Rows that fit, minus the empty rows. For example, a 500 px high panel gives a 420 px hit
        // panel. With a row height of 22 that is (420 - 20) / 22 - 2 = 16 hits.
        nrOfVisibleHits = (hitPanel.getHeight() - y) / HIT_HEIGHT - N_EMPTY_HIT_LINES;
        // keep the rows, including the empty ones, within the label arrays
        if (nrOfVisibleHits < 0) nrOfVisibleHits = 0;
        // Keeps nrOfVisibleHits + N_EMPTY_HIT_LINES + 1 rows within the MAX_VISIBLE_HITS label
        // arrays, so at most 97 hits.
        if (nrOfVisibleHits > MAX_VISIBLE_HITS - N_EMPTY_HIT_LINES - 1) nrOfVisibleHits = MAX_VISIBLE_HITS - N_EMPTY_HIT_LINES - 1;
        lastVisibleHitIndex = firstVisibleHitIndex + nrOfVisibleHits;
        hits = mediator.getHits(firstVisibleHitIndex, lastVisibleHitIndex);

        for (int i=0; i<nrOfVisibleHits; i++){
            JLabel hitLabel = hitLabels[i];
            JLabel prefixLabel = prefixLabels[i];
            JLabel postfixLabel = postfixLabels[i];
            JLabel leftContextLabel = hitLabelsLeftContext[i];
            JLabel rightContextLabel = hitLabelsRightContext[i];

            if (i<hits.size()){
            	// Rewritten for each filled row, so it ends up showing the range from the first to
            	// the last hit on the page. It sits centred at the bottom of the hit panel.
            	hitNrLabel.setText("hit " + firstVisibleHitIndex + " - " + (firstVisibleHitIndex + i));
            	int nrWidth = getStringWidth (hitNrLabel.getText(), hitNrLabel.getFont());
            	int nrHeight = getStringHeight (hitNrLabel.getText(), hitNrLabel.getFont());
            	hitNrLabel.setBounds(panelHalfWidth -  nrWidth/2, hitPanel.getHeight()-nrHeight-2, nrWidth, nrHeight);
            	
            	SearchHit hit = (SearchHit) hits.get(i);
                // Every label of the row maps to its hit, so a double click anywhere on the row
                // finds it.
                labelToHit.put(hitLabel, hit);
                labelToHit.put(prefixLabel, hit);
                labelToHit.put(postfixLabel, hit);
                labelToHit.put(leftContextLabel, hit);
                labelToHit.put(rightContextLabel, hit);

                // Main hit label in the middle.
                hitLabel.setText(hit.annotation.substring(hit.hitPositionInAnnotation, hit.hitPositionInAnnotation + hit.hitLength));

                String toolTipLine1 = "<html><table border=\"0\">";
                toolTipLine1 += "<tr><td> Transcription: </td><td>" + hit.transcriptionName + "</td></tr>";
                toolTipLine1 += "<tr><td> Tier name: </td><td>" + hit.tierName + "</td></tr>";
                toolTipLine1 += "<tr><td> Tier type: </td><td>" + hit.tierType + "</td></tr>";
                toolTipLine1 += "<tr><td> Participant: </td><td>" + hit.participant + "</td></tr>";
                toolTipLine1 += "<tr><td> Position in tier: </td><td>" + hit.positionInTier + "</td></tr>";

                String toolTip = "";

                if(hit.aligned){
                    toolTip = toolTipLine1 +
                            "<tr><td> begin time: </td><td>" + hit.beginTime + "</td></tr>" +
                            "<tr><td> end time: </td><td>" + hit.endTime + "</td></tr>";
                }
                else{
                    toolTip = toolTipLine1 + "<tr><td> alignment: </td><td> not aligned </td></tr>";
                }

                toolTip = toolTip + "</table></html>";
                hitLabel.setToolTipText(toolTip);

                w = getStringWidth(hitLabel.getText(), hitLabel.getFont());
                // The hit text is centred in the panel. The prefix ends at x and the postfix
                // starts at the hit's right edge.
                x = panelHalfWidth - w / 2;
                hitLabel.setBounds(x, y+(i+1)*HIT_HEIGHT, w, HIT_HEIGHT);

                // Prefix, left of the hit.
                prefixLabel.setText(hit.annotation.substring(0, hit.hitPositionInAnnotation));
                w = getStringWidth(prefixLabel.getText(), prefixLabel.getFont());
                prefixLabel.setBounds(x-w, y+(i+1)*HIT_HEIGHT, w, HIT_HEIGHT);
                prefixLabel.setToolTipText(toolTip);

                // Postfix, right of the hit.
                postfixLabel.setText(hit.annotation.substring(hit.hitPositionInAnnotation + hit.hitLength));
                w = getStringWidth(postfixLabel.getText(), postfixLabel.getFont());
                postfixLabel.setBounds(x+hitLabel.getWidth(), y+(i+1)*HIT_HEIGHT, w, HIT_HEIGHT);
                postfixLabel.setToolTipText(toolTip);

                // Total with prefix and postfix.
                int totalWidth = w + prefixLabel.getWidth() + hitLabel.getWidth();

                // Context, placed relative to the start of the prefix.
                x = x - prefixLabel.getWidth();
                String leftContext = "";

                for(int j=0; j<hit.leftContext.size(); j++){
                    // Each later element is put further left, so element 0 sits next to the
                    // prefix.
                    leftContext = hit.leftContext.get(j) + "  " + leftContext;
                }

                leftContextLabel.setText(leftContext);

                w = getStringWidth (leftContextLabel.getText(), leftContextLabel.getFont());
                leftContextLabel.setBounds(x-w, y+(i+1)*HIT_HEIGHT, w, HIT_HEIGHT);

                // Now the right edge of the postfix, where the right context begins.
                x = x + totalWidth;

                String rightContext = "";

                for(int j=0; j<hit.rightContext.size(); j++){
                    rightContext = rightContext + "  " + hit.rightContext.get(j);
                }

                rightContextLabel.setText(rightContext);

                w = getStringWidth (rightContextLabel.getText(), rightContextLabel.getFont());
                rightContextLabel.setBounds(x, y+(i+1)*HIT_HEIGHT, w, HIT_HEIGHT);
            } else {
            	// serves for unsetting hits when the re-layout occurs and not enough hits available for the current layout
            	
            	hitLabel.setText("");
                hitLabel.setBounds(0, 0, 0, 0);
                prefixLabel.setText("");
                prefixLabel.setBounds(0, 0, 0, 0);
                postfixLabel.setText("");
                postfixLabel.setBounds(0, 0, 0, 0);
                leftContextLabel.setText("");
                leftContextLabel.setBounds(0, 0, 0, 0);
                rightContextLabel.setText("");
                rightContextLabel.setBounds(0, 0, 0, 0);
            }
        }

        // Clears the empty rows and one more after the last hit row. These can still fall inside
        // the hit panel and would otherwise show labels left from a taller layout.
        for (int i=nrOfVisibleHits; i<nrOfVisibleHits + N_EMPTY_HIT_LINES + 1; i++){
            JLabel hitLabel = hitLabels[i];
            JLabel prefixLabel = prefixLabels[i];
            JLabel postfixLabel = postfixLabels[i];
            JLabel leftContextLabel = hitLabelsLeftContext[i];
            JLabel rightContextLabel = hitLabelsRightContext[i];

            hitLabel.setText("");
            hitLabel.setBounds(0, 0, 0, 0);
            prefixLabel.setText("");
            prefixLabel.setBounds(0, 0, 0, 0);
            postfixLabel.setText("");
            postfixLabel.setBounds(0, 0, 0, 0);
            leftContextLabel.setText("");
            leftContextLabel.setBounds(0, 0, 0, 0);
            rightContextLabel.setText("");
            rightContextLabel.setBounds(0, 0, 0, 0);
        }


    }

    private int getStringWidth(String string, Font font){

        // Uses an identity transform with no antialiasing or fractional metrics. The width is
        // truncated to whole pixels.
        return (int) font.getStringBounds(string, new FontRenderContext (new AffineTransform (),false, false)).getWidth();

    }

     private int getStringHeight(String string, Font font){

        return (int) font.getStringBounds(string, new FontRenderContext (new AffineTransform (),false, false)).getHeight();

    }

    /**
     * Writes the hits in batches on its own thread. It stops early when savingHits is cleared by
     * Cancel.
     */
    private class HitSaver implements Runnable{
        public void run(){
            BufferedWriter writer = null;
            try{
                FileOutputStream fos= new FileOutputStream (saveFile);
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                writer = new BufferedWriter (osw);

                int MAX_HIT_BATCH = 10;
                // The number of hits saved, and the divisor for the progress fraction.
                int nToBeSaved = nHits < MAX_TO_BE_SAVED ? nHits : MAX_TO_BE_SAVED;

                progressBar.setString ("Saving");

                String pattern = (String) mediator.getPatterns().get(0);
                String mode = (String) mediator.getModes().get(0);

                writer.write("Search pattern:  " + pattern);
                writer.newLine();
                writer.write("Search mode: " + mode);
                writer.newLine();
                writer.newLine();
                writer.write("Annotation, HitPositionInAnnotation, HitLength, HitNumberInAnnotation, AnnotationBeginTime, AnnotationEndTime, HitPositionInTier, TierName, TierType, LeftContext, RightContext, TranscriptionName");
                writer.newLine();
                writer.newLine();

                for (int i=0; i<nToBeSaved && savingHits; i+=MAX_HIT_BATCH){
                    progress = (float) i/nToBeSaved;
                    // The end is exclusive, so each batch of ten asks for hits i to i + 9.
                    List hits = mediator.getHits(i, i+MAX_HIT_BATCH);

                    for (int j=0; j<hits.size(); j++){

                        SearchHit hit = (SearchHit) hits.get(j);
                        writer.write(hit.annotation + "\t");
                        writer.write(hit.hitPositionInAnnotation + "\t");
                        writer.write(hit.hitLength + "\t");
                        writer.write(hit.hitNumberInAnnotation + "\t");
                        writer.write(hit.beginTime + "\t");
                        writer.write(hit.endTime + "\t");
                        writer.write(hit.positionInTier + "\t");
                        writer.write(hit.tierName + "\t");
                        writer.write(hit.tierType + "\t");

                        // An empty context writes an empty field, so every line has the same
                        // fields. The left context is ordered as on screen, with element 0
                        // rightmost.
                        if (hit.leftContext.size()>0){
                            String leftContext = (String) hit.leftContext.get(0);
                            for (int k=1; k<hit.leftContext.size(); k++){
                                leftContext = ((String) hit.leftContext.get(k)) + "  " + leftContext;
                            }
                            writer.write(leftContext);
                        }
                        writer.write("\t");
                        if (hit.rightContext.size()>0){
                            String rightContext = (String) hit.rightContext.get(0);
                            for (int k=1; k<hit.rightContext.size(); k++){
                                rightContext = rightContext + "  " + ((String) hit.rightContext.get(k) );
                            }
                            writer.write(rightContext);
                        }
                        writer.write("\t");

                        writer.write(hit.transcriptionName);
                        writer.newLine();
                    }
                    // Flushing per batch leaves complete lines on disk if the save is cancelled.
                    writer.flush();
                }
                writer.close();


                pollTimer.stop();
                progressBar.setValue(0);
                progressBar.setString ("");
                cancelButton.setVisible(false);
                // savingHits is false here only after Cancel, which has already shown its own
                // message.
                if (savingHits)
                    JOptionPane.showMessageDialog(
                        null,
                        "Ready saving hits",
                        "Save Hits",
                        JOptionPane.INFORMATION_MESSAGE);

            } catch (IOException ioe){
                ioe.printStackTrace();
                // A failed write leaves the file open; it is closed here.
                try { if (writer != null) writer.close(); } catch (IOException e) {}
                JOptionPane.showMessageDialog(
                    null,
                    ioe.toString(),
                    "Save Hits",
                    JOptionPane.ERROR_MESSAGE);
            }

            // Reset after both a finished save and an IOException, so Save can be used again.
            savingHits = false;
        }
    }

    /**
     * A MouseInputAdapter that triggers the popup menu for toggling info balloons and
     * that sends a signal to a transcription viewer to pop up at the correct position that
     * matches a hit annotation at doubleclick events.
     */
    private class MouseHandler extends MouseInputAdapter{

        /**
         * Show the popup menu at correct mouse events.
         * @param me the mouse event
         */
        public void mousePressed (MouseEvent me){
        	// The right button is checked as well, because isPopupTrigger is true on press only on
        	// some platforms.
        	if (me.isPopupTrigger() || SwingUtilities.isRightMouseButton(me))
                popup.show(me.getComponent(), me.getX(), me.getY());
        }


        /**
         * Signal the search mediator to show a transcription viewer popup window at correct times.
         * @param me the mouse click event
         */
        public void mouseClicked (MouseEvent me){
            if (me.getClickCount()==2){
                 // Only labels of the current page are in the map. Cleared labels and the hit
                 // panel itself give null.
                 SearchHit hit = (SearchHit) labelToHit.get(me.getSource());
                 if (hit!=null){
                     String trsPath = hit.transcriptionName;
                     String tierName = hit.tierName;
                     long beginTime = hit.beginTime;
                     long endTime = hit.endTime;
                     mediator.showInViewer (trsPath, tierName, beginTime, endTime);
                 }
            }
        }

    }

    /**
     * Re-lays out the hit labels when this panel is resized.
     */
    private class ComponentHandler extends ComponentAdapter{

        /**
         *  Stores the new dimension and lays out the hit panel again.
         */
        public void componentResized (ComponentEvent ce){

            // Stored so that getPreferredSize reports the current size.
            dimension = new Dimension (getWidth(), getHeight());
            newLayout();
            validate();
        }
   }


}
