/*
 * Builds a search-definition form with a null layout, drawing every value from the mediator. When
 * the mediator is a SearchApplicationMediator, a new thread runs run(), which polls domain
 * initialization every half second and then adds the domain label, mode and tier-constraint combo
 * boxes, Find button and query field. Find or Enter checks the query text and passes single-entry
 * lists of pattern, mode and constraint to the mediator. A new domain reruns run() on another
 * thread, which first clears the old controls.
 */
package mpi.annex.search;

import java.awt.Color;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class SearchDefinitionPanel extends JPanel
	implements ActionListener, ItemListener, Runnable {

    /*====================================*/
    /********* Instance Variables *********/
    /*====================================*/

    // final strings for error messages
    private final String EMPTY_STRING_ERROR = "Error, empty query string";
    /**
     * Used as a prefix, so doQuery can recognise a field that still shows this message and refuse
     * it as a query.
     */
    private final String ILLEGAL_REGEXP_ERROR = "Error, not a valid regular expression: ";

    private SearchPanelMediator mediator;

    // sizes, colors, components
    private Dimension dimension;
    private Color backgroundColor;
    private JButton domainButton;
    private JLabel nEafLabel;
    private int nEaf, nChat, nShoebox, nPlainText, nXmlText, nHtmlText;
    private ArrayList eafTierNames, eafTierTypes, eafTierParticipants,
	chatTierNames, chatTierTypes,
	shoeboxTierNames, shoeboxTierTypes,
	plainTextTierNames, plainTextTierTypes,
	htmlTextTierNames, htmlTextTierTypes,
	xmlTextTierNames, xmlTextTierTypes;
    private JProgressBar progressBar;
    private Font smallFont, normalFont, hitFont, contextFont, monoFont, italicFont, boldFont;
    private DefaultKeyboardFocusManager keyboardManager;
    private JComboBox searchModeChooser, tierConstraintsChooser;
    private JButton findButton;
    private JTextField queryField;
    /**
     * Has zero size but stays visible, so it can take the focus away from the query field while a
     * query runs.
     */
    private JButton invisibleButton;


    /*====================================*/
    /****************  Constructor ****************/
    /*====================================*/

    // @params: search controller
    // creates search panel and its components

    public SearchDefinitionPanel(SearchPanelMediator mediator) {
	this.mediator = mediator;
	backgroundColor = mediator.getBackgroundColor();

	// With no layout manager, the setBounds calls in run() fix each control's place, and
	// getPreferredSize has to return the fixed dimension below.
	setLayout(null);
	setBackground(mediator.getBackgroundColor());

	// Only in this case is the progress bar made and run() started here; the constructor itself
	// adds none of the search controls.
	if (mediator instanceof SearchApplicationMediator){
	    progressBar = new JProgressBar(0, 100);
	    progressBar.setStringPainted(true);
	    progressBar.setString("Initializing");
	    add(progressBar);
	    (new Thread(this)).start();
	}

    smallFont = new Font("Serif", Font.PLAIN, 10);
    normalFont = new Font("Serif", Font.PLAIN, 14);
    hitFont = new Font("Serif", Font.BOLD, 14);
    contextFont = new Font("Serif", Font.PLAIN, 14);
    monoFont =  new Font("Monospaced", Font.PLAIN, 14);
    italicFont = new Font("Serif", Font.ITALIC, 14);
    boldFont = new Font("Serif", Font.BOLD, 20);

	keyboardManager =
	    new DefaultKeyboardFocusManager();
	dimension = new Dimension(670, 140);
	setSize(dimension);
    }

    //=== do actuall initialization when the initialization progressbar
    //== has reached the end of the progressbar

    public void run(){
	// Runs on its own thread, started from the constructor or after a new domain is accepted.
	int progress;

	// On a rerun after a new domain, the old controls are removed, so that only the new ones
	// below take input.
	if (nEafLabel != null){
	    // A non-null label means the controls were built on an earlier run; removeAll also drops
	    // the progress bar, so it is added back.
	    removeAll();
	    add(progressBar);
	    repaint();
	}

	progressBar.setBounds(200, 5, 170, 20);

	//=== wait for initalization in loop
	while (mediator.getDomainInitializationProgress() < 1){
	    // The mediator reports progress as a fraction; for example 0.37 times the maximum of 100
	    // gives 37.
	    progress = (int)(mediator.getDomainInitializationProgress() * (float)progressBar.getMaximum());
	    progressBar.setValue(progress);

	    // sleep a halve second
	    try {
		Thread.currentThread().sleep(500);
	    } catch (Exception exc) {}
	}
	// Zero bounds hide the bar while it stays in the panel for a later rerun.
	progressBar.setBounds(0,0,0,0);

	// inform mediator about problems when setting domain
	mediator.checkForDomainErrors();

	JLabel lab = new JLabel("Domain: ");
	lab.setFont(boldFont);
	lab.setBounds(10, 10, 90, 20);
	add(lab);
	nEafLabel = new JLabel(mediator.getDomainSize() + " eaf files");
	nEafLabel.setFont(normalFont);
	nEafLabel.setBounds(95, 10, 100, 22);
	add(nEafLabel);
	domainButton = new JButton("Define New Domain");
	domainButton.setBounds(200, 5, 170, 30);
	domainButton.setBackground(mediator.getBackgroundColor());
	domainButton.addActionListener(this);
	add(domainButton);

	lab = new JLabel("Mode: ");
	lab.setFont(boldFont);
	lab.setBounds(10, 45, 70, 30);
	add(lab);

	// The mode strings shown here are what doQuery later checks for the word "regular".
	searchModeChooser = new JComboBox(mediator.getSearchModes());
	searchModeChooser.setBackground(mediator.getBackgroundColor());
	searchModeChooser.setBounds(70, 45, 300, 30);
	searchModeChooser.addItemListener(this);
	add(searchModeChooser);

	lab = new JLabel("  in  ");
	lab.setFont(normalFont);
	lab.setBounds(370, 45, 30, 30);
	add(lab);

	tierConstraintsChooser = new JComboBox();
	tierConstraintsChooser.setBackground(mediator.getBackgroundColor());
	// Filled before the item listener is attached, so adding the first items does not trigger the
	// focus request in itemStateChanged.
	fillTierConstraintsCombo();
	tierConstraintsChooser.setBounds(397, 45, 250, 30);
	tierConstraintsChooser.addItemListener(this);
	add(tierConstraintsChooser);

	findButton = new JButton("Find");
	findButton.setBackground(mediator.getBackgroundColor());
	findButton.setBounds(80, 85, 100, 30);
	findButton.addActionListener(this);
	add(findButton);

	add(new JLabel("  "));
	queryField = new JTextField("", 50);
	queryField.setBounds(190, 85, 400, 30);
	// Enter in the field fires actionPerformed, which treats it the same as pressing Find.
	queryField.addActionListener(this);
	queryField.requestFocus();
	add(queryField);

	invisibleButton = new JButton("Save Hits");
	invisibleButton.setBounds(0,0,0,0);
	invisibleButton.setVisible(true);
	add(invisibleButton);

	queryField.requestFocus();

	// briefly change the size to force a new layout of the panel
	setSize(new Dimension(getWidth(),getHeight()+1));
	setSize(new Dimension(getWidth(),getHeight()-1));
	validate();
    }



    /*====================================*/
    /*************** Methods **************/
    /*====================================*/

    /*--------------------------------------*/
    /************* Public Methods ***********/
    /*--------------------------------------*/

    // combo box containing search options: all tiers/constrain by tier or tier type, etc

    public void fillTierConstraintsCombo(){
	// Needs the combo box built by run(). Entries keep the order All Tiers, tier names,
	// participants, tier types, each with its label prefix; a tier named ortho becomes " Tier
	// Name: ortho", and that whole string is the constraint passed on.
	tierConstraintsChooser.removeAllItems();
	tierConstraintsChooser.addItem(" All Tiers ");
	ArrayList names = mediator.getTierNames();
	for (int i = 0; i < names.size(); i ++){
	    tierConstraintsChooser.addItem(" Tier Name: " + names.get(i));
	}
        ArrayList participants = mediator.getParticipants();
	for (int i = 0; i < participants.size(); i ++){
	    tierConstraintsChooser.addItem(" Participant: " + participants.get(i));
	}
	ArrayList types = mediator.getTierTypes();
	for (int i = 0; i < types.size(); i ++){
	    tierConstraintsChooser.addItem(" Tier Type: " + types.get(i));
	}
    }

    // change focus to the query text field when other parts have been used

    public void queryStopped(){
	    queryField.requestFocus();
    }


    /*--------------------------------------*/
    /**************** Listeners *************/
    /*--------------------------------------*/

    public void actionPerformed(ActionEvent evt){
	Object source = evt.getSource();

	if (source == domainButton){
	    // Only an accepted domain restarts run(), which rebuilds the controls for the new domain.
	    if (mediator.setDomain()){
		(new Thread(this)).start();
	    }
	} else if (source == findButton ||
		   source == queryField){
	    doQuery();
	}
    }

    public void itemStateChanged(ItemEvent evt){
	// Any change in either combo box sends the focus back to the query field, so the user can type
	// at once.
	queryField.requestFocus();
    }

    public Dimension getPreferredSize(){
	return dimension;
    }

    /*--------------------------------------*/
    /************** Private Methods *********/
    /*--------------------------------------*/

    private void doQuery(){
	System.out.println("doQuery " + queryField.getText());
	// A field still showing an error message counts as empty, so the message itself is never sent
	// as a query.
	if (queryField.getText().length() == 0 ||
	    queryField.getText().equals(EMPTY_STRING_ERROR) ||
	    queryField.getText().startsWith(ILLEGAL_REGEXP_ERROR)){
	    queryField.requestFocus();
	    queryField.setText(EMPTY_STRING_ERROR);
	    queryField.setSelectionStart(0);
	    // The end index may exceed the text length; the selection covers the whole message, so
	    // typing replaces it.
	    queryField.setSelectionEnd(100);
	    return;
	}

	// Moving focus to the hidden button keeps typing out of the field until queryStopped returns
	// the focus.
	invisibleButton.requestFocus();
	String pattern  =  queryField.getText();
	String mode = (String)searchModeChooser.getSelectedItem();
	// Any mode whose text contains "regular", in any case, is checked by compiling the pattern
	// first.
	if (mode.toLowerCase().indexOf("regular") >= 0){
	    try {
		// An invalid expression throws here, and the field then shows the error message followed
		// by the bad pattern.
		Pattern.compile(pattern);
	    } catch (Exception exc){
		queryField.requestFocus();
		queryField.setText(ILLEGAL_REGEXP_ERROR + pattern);
		queryField.setSelectionStart(0);
		queryField.setSelectionEnd(100);
		return;
	    }
	}

	// The three lists are index-aligned, one entry each, so entry i of patterns belongs with entry
	// i of modes and constraints.
	ArrayList patterns = new ArrayList();
	patterns.add(pattern);
	ArrayList modes = new ArrayList();
	modes.add(mode);
	ArrayList constraints = new ArrayList();
	constraints.add(tierConstraintsChooser.getSelectedItem());
	mediator.doQuery(patterns, modes, constraints);
    }

}
