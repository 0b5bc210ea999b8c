/*
 * A Swing applet that runs a text search over the transcriptions of one domain held by a servlet,
 * shows the growing hit count, pages through hits as keyword-in-context rows and saves them to a
 * text file. Every server exchange opens a fresh connection to the servlet address built in init.
 * It writes the domain id, a command and its arguments as UTF-8 lines, then reads a line-based
 * reply, with counted lists read by readNLinesFromServlet. A search sends set domain (only after
 * the format or tier selection changed), set pattern and execute, then a Swing timer polls
 * statistics once a second and redraws while the visible page still has room. Hits are fetched
 * lazily, in index order, into one buffer through getHits, which both the page layout and the
 * background saver thread use, while the volatile savingHits flag blocks searching and paging
 * during a save.
 */
package mpi.annex.search;

import java.awt.Color;
import java.awt.DefaultKeyboardFocusManager;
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
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.MouseInputAdapter;

/**
 * Acts as its own listener for the buttons, the query field, the popup toggle, the poll timer and
 * the item events of the checkboxes and tier chooser, so actionPerformed and itemStateChanged
 * dispatch on the event source.
 */
public class SearchApplet extends JApplet implements ActionListener, ItemListener{

    //Statics
    public static final String INIT_CMD = "initCMD";
    /**
     * Each command string, like INIT_CMD above, goes on the second line of a request, right after
     * the domain id; any arguments of the command follow on further lines.
     */
    public static final String GET_HITS_CMD = "getHitsCMD";
    public static final String GET_STATISTICS_CMD = "getStatisticsCMD";
    public static final String SET_DOMAIN_CMD = "setDomainCMD";
    public static final String SET_PATTERN_CMD = "setPatternCMD";
    public static final String EXECUTE_CMD = "executeCMD";
    public static final String CANCEL_CMD = "cancelCMD";

    //Static Strings
    private final String EMPTY_STRING_ERROR = "Error: Empty Query String";
    /**
     * Both error texts are written into the query field itself, and the search branch treats them
     * as empty input, so they must stay distinct from any real query.
     */
    private final String ILLEGAL_REGEXP_ERROR = "Error: not a valid regular expression";

    /**
     * Tier chooser items are built as one of these prefixes plus a tier type or name, and the
     * search branch strips the prefix with startsWith and substring, so the two must keep
     * matching.
     */
    private final String TYPE_LABEL = " Tier Type: ";
    private final String NAME_LABEL = " Tier Name: ";

    //Communication, input and output
    private final int POLLING_INTERVAL = 1000;
    /**
     * Upper limit on hits written by HitSaver, which also uses it as the divisor for save progress
     * when there are more hits.
     */
    private final int MAX_TO_BE_SAVED = 10000;
    private final Color ANNEX_BACKGROUND_COLOR = new Color(253, 253, 218);
    /**
     * Set from applet parameters in init; the domain id is the first line of every request.
     */
    private String sessionId, domainId;
    /**
     * Address of the search servlet, holding the session id as a path parameter; each request
     * opens a new connection to it.
     */
    private URL serverURL;
    private ObjectInputStream ois;

    //Initialization
    private JLabel initLabel, infoLabel, emptyDomainLabel, versionLabel;

    //Transcription counts
    private int nTranscriptionsInDomain, nEaf, nChat, nShoebox,
        nPlainText, nXmlText, nHtmlText;

    //Tier information for all search targets
    private ArrayList eafTierNames, eafTierTypes, chatTierNames, chatTierTypes,
        shoeboxTierNames, shoeboxTierTypes, plainTextTierNames, plainTextTierTypes,
        htmlTextTierNames, htmlTextTierTypes, xmlTextTierNames, xmlTextTierTypes;

    //Selection
    private JCheckBox checkEaf, checkChat, checkShoebox, checkText, checkXml, checkHtml;

    //Lay-out
    private Font smallFont, normalFont, hitFont, contextFont, monoFont, italicFont, boldFont;
    private DefaultKeyboardFocusManager keyboardManager;
    private JComboBox searchModeChooser, tierConstraintsChooser;
    private JButton findButton, invisibleButton;
    private JButton cancelButton, saveButton, nextButton, prevButton;
    private JTextField queryField;
    private String queryString;
    private String queryMode;

    //Feedback
    private JProgressBar progressBar;
    private JLabel nHitsLabel, nAnnotationsWithHitLabel, nAnnotationsSearchedLabel;

    //Timers
    private Timer pollTimer;

    //Hit viewing panel
    private JPanel hitPanel;
    private MouseListener mouseListener;

    /**
     * Size of every hit label array, so at most this many rows can be laid out per page.
     */
    private final int MAX_VISIBLE_HITS = 100;
    /**
     * Vertical position in the applet where the hit panel starts; everything above it is the fixed
     * query and statistics area.
     */
    private final int HIT_DISPLAY_Y = 275;
    /**
     * Row pitch of the hit page, recomputed by each newLayout from the hit font.
     */
    private int HIT_HEIGHT;

    //Hits
    private JLabel [] hitLabels;
    private JLabel [] prefixLabels;
    private JLabel [] postfixLabels;
    private JLabel [] hitLabelsLeftContext;
    private JLabel [] hitLabelsRightContext;

    /**
     * Maps every label of a filled row to its hit, so a double-click on any part of a row can open
     * that hit.
     */
    private HashMap labelToHit;

    /**
     * Hits fetched so far, always a prefix of the server's hit list in index order; getHits
     * extends it and clearHits empties it.
     */
    private ArrayList bufferedHits;

    private JPopupMenu popup;
    private JCheckBoxMenuItem infoBalloonToggle;

    /**
     * The page shows hits from firstVisibleHitIndex up to lastVisibleHitIndex exclusive;
     * nrOfVisibleHits is how many rows fit in the panel.
     */
    private int firstVisibleHitIndex, lastVisibleHitIndex, nrOfVisibleHits;
    /**
     * nHitsPrev holds the hit count at the last poll tick that saw new hits, so the timer can tell
     * whether anything arrived since.
     */
    private int nHits, nHitsPrev, nAnnotationsWithHit, nAnnotationsSearched;
    /**
     * Fraction from 0 to 1; set from the server's statistics during a search and by HitSaver
     * during a save.
     */
    private float progress;

    /**
     * Set by any checkbox or tier chooser change and cleared once the server accepts a new domain;
     * while false, a search sends no domain command.
     */
    private boolean newDomainNeeded;

    /**
     * Volatile because the saver thread polls it and the event thread clears it on Cancel.
     */
    private volatile boolean savingHits;
    /**
     * Target file chosen in the save dialog and read by the saver thread.
     */
    private File saveFile;

    /**
     * Re-validates the component tree each time the applet is started.
     */
    public void start(){
        validate();
    }

    /* Actionlistener events */
    public void actionPerformed(ActionEvent ev){
        // Branches compare the source by identity with the fields, so only the timer currently
        // held in pollTimer reaches the polling branch.
        Object src = ev.getSource();
        if (src == infoBalloonToggle){
            // Toggles tooltips for the whole applet; init starts them disabled, so hit details
            // show only after the popup item is chosen.
            ToolTipManager.sharedInstance().setEnabled(!ToolTipManager.sharedInstance().isEnabled());
        }
        else if (((src == findButton) || (src == queryField)) ){
            // Without this guard clearHits below would empty the buffer that the saver thread is
            // reading through getHits.
            if (savingHits){
                //silently ignore
                return;
            }
            // With no transcriptions of any format no checkbox exists, so there is nothing to
            // search.
            if (nTranscriptionsInDomain == 0){
                return;
            }
            // The two error texts count as empty input, so pressing Enter again on an error
            // message shows the empty-query error instead of searching for that message.
            if ((queryField.getText().length() == 0) ||
                queryField.getText().equals(EMPTY_STRING_ERROR) ||
                queryField.getText().equals(ILLEGAL_REGEXP_ERROR)){
                // Selecting the whole message (an end of 100 is clamped to the text length) lets
                // the next keystroke replace it.
                queryField.requestFocus();
                queryField.setText(EMPTY_STRING_ERROR);
                queryField.setSelectionStart(0);
                queryField.setSelectionEnd(100);
                return;
            }

            // During a search only Cancel is shown; the poll ticks and the cancel branch bring the
            // save and paging buttons back.
            saveButton.setVisible(false);
            cancelButton.setVisible(true);
            prevButton.setVisible(false);
            nextButton.setVisible(false);
            // Focus moves to the zero-size button added in init, away from the query field, until
            // the search ends and the field gets it back.
            invisibleButton.requestFocus();

            ArrayList tierTypes = new ArrayList();
            ArrayList tierNames = new ArrayList();
            // Items carry their label prefix; for example " Tier Name: K" gives tierNames [K],
            // while " All Tiers" matches neither prefix and leaves both lists empty, which
            // setQueryDomain sends as two zero counts.
            String constraint = (String) tierConstraintsChooser.getSelectedItem();
            if (constraint.startsWith(TYPE_LABEL)){
                tierTypes.add( constraint.substring(TYPE_LABEL.length()) );
            }
            else if (constraint.startsWith(NAME_LABEL)) {
                tierNames.add( constraint.substring(NAME_LABEL.length()) );
            }

            // When the server does not answer true the flag stays set, so the domain is sent again
            // with the next search.
            if (newDomainNeeded){
                System.out.println("Starting setDomain...");
                boolean ok = setQueryDomain(tierTypes, tierNames);
                if (ok){
                    newDomainNeeded = false;
                }
            }

            queryString = queryField.getText();
            queryMode = (String) searchModeChooser.getSelectedItem();

            // Any mode whose name contains "regular", in any case, is checked locally with
            // Pattern.compile, so an invalid expression is reported in the field and no request
            // goes out.
            if (queryMode.toLowerCase().indexOf("regular") >= 0){
                try{
                     Pattern.compile(queryString);
                }
                catch (Exception e){
                    queryField.requestFocus();
                    queryField.setText(ILLEGAL_REGEXP_ERROR);
                    queryField.setSelectionStart(0);
                    queryField.setSelectionEnd(100);
                    return;
                }
            }
            // Pattern is set on the server before execute; the buffer is cleared and statistics
            // fetched before newLayout, so getHits sees the new nHits and fetches fresh hits
            // instead of showing old ones.
            setQueryPattern(queryString, queryMode);

            clearHits();
            progressBar.setString("");
            queryExecute();
            updateStatistics();
            newLayout();
            // A new timer is made for each search with this class as listener, so its ticks arrive
            // below as src == pollTimer. The timer of a search still running is stopped first.
            if (pollTimer != null) pollTimer.stop();
            pollTimer = new Timer(POLLING_INTERVAL, this);
            pollTimer.start();
        }
        else if (src == cancelButton){
            // During a save, Cancel only clears the flag; the saver thread sees it before its next
            // batch, stops writing and closes the file, and no cancel is sent to the server.
            if (savingHits){
                savingHits = false;
                pollTimer.stop();
                cancelButton.setVisible(false);
                newLayout();
		JOptionPane.showMessageDialog(null,"Stopped saving hits","Save Hits",JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The page is laid out first so hits found so far are shown, then the server is told
            // to stop and the final counts are fetched.
            newLayout();
            queryCancel();
            pollTimer.stop();
            progressBar.setString("Canceled");
            cancelButton.setVisible(false);
            // Saving is offered only when at least one hit was found.
            if (nHits > 0){
                saveButton.setVisible(true);
            }
            updateStatistics();

            queryField.requestFocus();
        }
        else if (src == saveButton){
            // A second save is refused while one runs, since both would share saveFile, pollTimer
            // and the flag.
            if (savingHits){
		JOptionPane.showMessageDialog(null,"Already saving, press Cancel button to interrupt","Save Hits",JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            JFileChooser fc = new JFileChooser();
            int returnVal = fc.showSaveDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                saveFile = fc.getSelectedFile();
                // The overwrite question is asked only for an existing file; any answer but Yes,
                // including closing the dialog, aborts the save.
                if ((saveFile.exists()) && (JOptionPane.showConfirmDialog(null, saveFile.getName()+" already exists, overwrite?", "Save Hits", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)) {
                    return;
                }
                cancelButton.setVisible(true);
                savingHits = true;
                // Saving runs on its own thread so the event thread keeps serving timer ticks and
                // Cancel; while savingHits is true the new timer's ticks only move the progress
                // bar.
                Thread t = new Thread(new HitSaver());
                t.start();
                pollTimer = new Timer(POLLING_INTERVAL, this);
                pollTimer.start();
            }
        }
        else if (src == prevButton){
            if (savingHits){
                return;
            }
            // Paging steps by one less than a page, so one hit repeats across pages; with 17 rows,
            // first index 16 steps back to 0, and a result at or below 0 clamps to 0 and hides the
            // button.
            firstVisibleHitIndex -= (nrOfVisibleHits-1);
            if (firstVisibleHitIndex <= 0){
                firstVisibleHitIndex = 0;
                prevButton.setVisible(false);
            }
            newLayout();
            // lastVisibleHitIndex was just recomputed by newLayout; Next shows again whenever
            // known hits lie beyond the page.
            if (nHits > lastVisibleHitIndex){
                nextButton.setVisible(true);
            }
        }
        else if (src == nextButton){
            if (savingHits){
                return;
            }
            // With 17 rows, first index 0 becomes 16 and the page shows hits 16 to 32, so hit 16
            // appears on both pages.
            firstVisibleHitIndex += (nrOfVisibleHits-1);
            if (firstVisibleHitIndex > 0){
                prevButton.setVisible(true);
            }
            newLayout();
            // Next hides once the page reaches the end of the known hits; a later poll tick shows
            // it again if nHits grows past the page.
            if (nHits <= lastVisibleHitIndex){
                nextButton.setVisible(false);
            }
        }
        else if (src == pollTimer){
            if (savingHits){
                // HitSaver sets progress to the batch start over the number to save; with the bar
                // maximum of 100, a progress of 0.4 shows 40.
                int newVal = (int)(progress * progressBar.getMaximum());
                progressBar.setValue(newVal);
                return;
            }

            // A progress of 1.0 from the server ends polling and restores the save button and
            // focus; the count checks below still run on this last tick.
            updateStatistics();
            if (progress >= 1.0f){
                pollTimer.stop();
               cancelButton.setVisible(false);
               if (nHits > 0) {
                    saveButton.setVisible(true);
                }
               queryField.requestFocus();
            }

            if (nHits > lastVisibleHitIndex){
                nextButton.setVisible(true);
            }
            // A redraw happens only when hits arrived and the page still had room for them: a page
            // of 0 to 17 with 5 hits before and 12 now redraws, while with 20 before the page was
            // already full and stays as it is.
            if (nHits > nHitsPrev){
                if (lastVisibleHitIndex > nHitsPrev){
                   newLayout();
                }
                nHitsPrev = nHits;

           }
        }
    }

    /**
     * Sends the execute command and discards the one-line reply; an exception is printed and
     * ignored, so the caller still starts polling.
     */
    private void queryExecute(){
        System.out.println("execute");
        try{
            URL u = serverURL;
            URLConnection uc = u.openConnection();
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);

            // With autoflush each println is flushed; the request body must be written before
            // getInputStream, which sends it and waits for the reply.
            PrintStream ps = new PrintStream(uc.getOutputStream(), true, "UTF-8");
            ps.println(domainId);
            ps.println(EXECUTE_CMD);

            //Read the server's answer
            InputStream inputStream = uc.getInputStream();
            BufferedReader d = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            d.readLine();
            d.close();
            ps.flush();
            ps.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same exchange as queryExecute with the cancel command; the reply line is read and discarded.
     */
    private void queryCancel(){
        System.out.println("cancel");
        try{
            URL u = serverURL;
            URLConnection uc = u.openConnection();
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);

            PrintStream ps = new PrintStream(uc.getOutputStream(), true, "UTF-8");
            ps.println(domainId);
            ps.println(CANCEL_CMD);

            //Read the server's answer
            InputStream inputStream = uc.getInputStream();
            BufferedReader d = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            d.readLine();
            d.close();
            ps.flush();
            ps.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

   /**
    * Sends the pattern and the mode name as two lines after the command, then reads and discards
    * one reply line; failures are printed and ignored.
    */
   private void setQueryPattern(String pattern, String mode){
        System.out.println("pattern");
        try{
            URL u = serverURL;
            URLConnection uc = u.openConnection();
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);

            PrintStream ps = new PrintStream(uc.getOutputStream(), true, "UTF-8");
            ps.println(domainId);
            ps.println(SET_PATTERN_CMD);
            ps.println(pattern);
            ps.println(mode);

            //Read the server's answer
            InputStream inputStream = uc.getInputStream();
            BufferedReader d = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            d.readLine();
            d.close();
            ps.flush();
            ps.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Body after the command: six booleans in the order EAF, CHAT, SHOEBOX, TEXT, XML, HTML, then
     * a count and that many tier types, then a count and that many tier names. Formats without a
     * checkbox send false; an all-tiers search over EAF only sends true, five false lines, 0 and
     * 0.
     */
    private boolean setQueryDomain(ArrayList selectedTierTypes, ArrayList selectedTierNames){
        boolean result = false;
        try {
            URL u = serverURL;
            URLConnection uc = u.openConnection();
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);

            PrintStream ps = new PrintStream(uc.getOutputStream(), true, "UTF-8");
            ps.println(domainId);
            ps.println(SET_DOMAIN_CMD);
            ps.println((checkEaf!=null) && checkEaf.isSelected());
            ps.println((checkChat!=null) && checkChat.isSelected());
            ps.println((checkShoebox!=null) && checkShoebox.isSelected());
            ps.println((checkText!=null) && checkText.isSelected());
            ps.println((checkXml!=null) && checkXml.isSelected());
            ps.println((checkHtml!=null) && checkHtml.isSelected());

            ps.println(selectedTierTypes.size());
            for (int i = 0; i < selectedTierTypes.size(); ++i){
                ps.println((String) selectedTierTypes.get(i));
            }

            ps.println(selectedTierNames.size());
            for (int i = 0; i < selectedTierNames.size(); ++i){
                ps.println((String) selectedTierNames.get(i));
            }

            ps.flush();

            InputStream inputStream = uc.getInputStream();
            BufferedReader d = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            // Only a reply line equal to "true", ignoring case, yields true; null or any other
            // text gives false, as does any exception, leaving result at its initial false.
            result = new Boolean(d.readLine()).booleanValue();

            ps.close();
            d.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The reply is one counted list whose entries 0 to 3 are hits, annotations with a hit,
     * annotations searched and a progress fraction; on an exception the fields keep whatever was
     * assigned before it was thrown.
     */
    private void updateStatistics(){
        try {
            URL u = serverURL;
            URLConnection uc = u.openConnection();
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);

            PrintStream ps = new PrintStream(uc.getOutputStream(), true, "UTF-8");
            ps.println(domainId);
            ps.println(GET_STATISTICS_CMD);
            ps.flush();

            //Check result
            InputStream inputStream = uc.getInputStream();
            BufferedReader d = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            ArrayList statistics = readNLinesFromServlet(d);

            nHits = Integer.parseInt((String)statistics.get(0));
            nAnnotationsWithHit = Integer.parseInt((String)statistics.get(1));
            nAnnotationsSearched = Integer.parseInt((String)statistics.get(2));

            //Number length
            int maxNumber = nAnnotationsSearched;
            if (nHits > maxNumber){
                maxNumber = nHits;
            }
            // Column width is the digit count of the largest number plus one; 1234 gives log10
            // 3.09, plus 0.1 truncates to 3, plus 2 gives 5. The 0.1 lifts quotients such as the
            // one for 1000 that land just below a whole number.
            int maxLength = 2 + (int) (0.1 + Math.log(maxNumber) / Math.log(10));

            // A maximum of 0 makes the logarithm negative infinity, which casts to the smallest
            // int; the sum stays negative and is clamped to 2 here.
            if (maxLength < 2){
                maxLength = 2;
            }
            String format = ": %" + maxLength + "d";
            // All three counts share one width and a monospaced font, so their digits line up
            // right-aligned.
            nHitsLabel.setText(": " + formatInt(nHits,maxLength));
            nAnnotationsWithHitLabel.setText(": " + formatInt(nAnnotationsWithHit,maxLength));
            nAnnotationsSearchedLabel.setText(": " + formatInt(nAnnotationsSearched,maxLength));


            progress = Float.parseFloat((String)statistics.get(3));
            int newValue = (int)(progress * progressBar.getMaximum());
            progressBar.setValue(newValue);

            // Only exactly 0 or 1 changes the bar text; between them the text set earlier, empty
            // at search start, remains.
            if (progress == 0.0f){
                    progressBar.setString("");
            }
            else if (progress == 1.0f){
                progressBar.setString("READY");
            }
            d.close();
            ps.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Left-pads with spaces to maxLength; formatInt(42, 5) gives "   42", and a number already as
     * long or longer is returned unchanged.
     */
    private String formatInt(int i, int maxLength){
        String str = Integer.toString(i);
        int l = maxLength - str.length();
        if (l > 0){
            for (int j = 0; j < l; ++j){
                str = " " + str;
            }
        }
        return str;
    }

    /**
     * Resets the buffer and paging to the start and zeroes every label's bounds so no row shows;
     * labelToHit keeps its entries until the next newLayout clears it.
     */
    private void clearHits(){
        bufferedHits.clear();
        firstVisibleHitIndex = 0;
        nHitsPrev = 0;
        for (int i = 0; i < MAX_VISIBLE_HITS; ++i){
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


    /* Itemlistener events */
    public void itemStateChanged(ItemEvent ev){
        // Any change of format or tier selection makes the server's domain stale for the next
        // search.
        newDomainNeeded = true;
        // The tier list depends only on the checked formats; skipping the refill for the chooser's
        // own events keeps the refill, which fires such events itself, from re-entering.
        if (ev.getSource() != tierConstraintsChooser){
            fillTierConstraintsCombo();
        }
    }

    /**
     * Records the new size as the preferred size and lays the page out again, so the number of
     * rows per page follows the applet height.
     */
    private class ComponentHandler extends ComponentAdapter{
        public void componentResized(ComponentEvent ev){
            dimension = new Dimension(getWidth(), getHeight());
            newLayout();
            validate();
            queryField.requestFocus();
        }
    }

    /**
     * Returns hits first to last exclusive as a view on the buffer. With 20 buffered and a request
     * for 15 to 40, hits 20 to 40 are fetched; if the server sends 12, the buffer holds 32 and the
     * view covers 15 to 32. Being a subList, the view is valid only until the buffer next changes.
     */
    private List getHits(int first, int last){

        //get missing hits from server
        if (nHits <= first){
            // When nHits is at or below first there is nothing to show, and no request is made.
            return bufferedHits.subList(0, 0);
        }
        int nBuffered = bufferedHits.size();
        if (last > nBuffered){
            ArrayList newHits = readHitsFromServlet(nBuffered, last);
            for (int i = 0; i < newHits.size(); ++i){
                bufferedHits.add(newHits.get(i));
            }
        }
        // The server may return fewer hits than asked, so the end is clamped to what the buffer
        // holds.
        int lastVisible = (last < bufferedHits.size()) ? last : bufferedHits.size();
        return bufferedHits.subList(first, lastVisible);
    }

    /**
     * Reads a count line, then that many lines; if the count does not parse or the stream fails,
     * the exception is printed and the lines read so far are returned, possibly none.
     */
    private ArrayList readNLinesFromServlet(BufferedReader d){
        ArrayList list = new ArrayList();
        int n = 0;
        try{
            n = Integer.parseInt(d.readLine());
            for (int i = 0; i < n; ++i){
                String hitString = d.readLine();
                list.add(hitString);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return list;
    }
    /**
     * Asks for hits from first up to lastNotIncluded; the reply is a hit count, then for each hit
     * three counted lists: its fields, its left context and its right context. On failure the hits
     * parsed before it are returned.
     */
    private ArrayList readHitsFromServlet(int first, int lastNotIncluded){
        ArrayList newHits = new ArrayList();
        try{
            URL u = serverURL;
            URLConnection uc = u.openConnection();
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);

            PrintStream ps = new PrintStream(uc.getOutputStream(), true, "UTF-8");
            ps.println(domainId);
            ps.println(GET_HITS_CMD);
            ps.println(first);
            ps.println(lastNotIncluded);
            ps.flush();

            //Read the hits
            InputStream inputStream = uc.getInputStream();

            BufferedReader d = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            // This local nHits shadows the field and counts only the hits in this reply.
            int nHits = Integer.parseInt(d.readLine());
            for (int i = 0; i < nHits; ++i){
                ArrayList hit = readNLinesFromServlet(d);
                ArrayList leftContext = readNLinesFromServlet(d);
                ArrayList rightContext = readNLinesFromServlet(d);
                int j = 0;
                SearchHit h = new SearchHit();
                // Field order in the first list is fixed: annotation, aligned flag, begin, end,
                // hit length, hit number and position in the annotation, position in tier, tier
                // name, tier type, transcription node id and transcription name.
                h.annotation = (String) hit.get(j++);
                h.aligned = new Boolean((String) hit.get(j++));
                h.beginTime = Long.parseLong((String) hit.get(j++));
                h.endTime = Long.parseLong((String) hit.get(j++));
                h.hitLength = Integer.parseInt((String) hit.get(j++));
                h.hitNumberInAnnotation = Integer.parseInt((String) hit.get(j++));
                h.hitPositionInAnnotation = Integer.parseInt((String) hit.get(j++));
                h.positionInTier = Integer.parseInt((String) hit.get(j++));
                h.tierName = (String) hit.get(j++);
                h.tierType = (String) hit.get(j++);
                h.transcriptionNodeId = (String) hit.get(j++);
                h.transcriptionName = (String) hit.get(j++);
                h.leftContext = leftContext;
                h.rightContext = rightContext;
                newHits.add(h);
            }
            ps.close();
            d.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return newHits;
    }

    /**
     * Fits the hit panel below HIT_DISPLAY_Y with 10-pixel side margins, places the paging buttons
     * around its centre column and rebuilds every row from firstVisibleHitIndex, fetching missing
     * hits through getHits.
     */
    private void newLayout(){
        hitPanel.setBounds(10, HIT_DISPLAY_Y, getWidth()-20, getHeight() - HIT_DISPLAY_Y);
        int x = hitPanel.getWidth() / 2;
        int y = 0;
        prevButton.setBounds(x-55,y,50, 26);
        nextButton.setBounds(x+5,y,50, 26);
        //room for the navigation buttons
        y += 30;

        //Check from label size:
        HIT_HEIGHT = getStringHeight("knoep", hitFont) + 5;

        // HIT_HEIGHT, measured just above from a sample word in the hit font plus 5, sets the row
        // pitch; the map is rebuilt so only labels of rows filled now lead to a hit.
        labelToHit.clear();
        // With an applet height of 700 the panel is 425 high; minus the 30 for buttons leaves 395,
        // and a row pitch of 22 gives 17 rows, so lastVisibleHitIndex is first plus 17, exclusive.
        nrOfVisibleHits = (hitPanel.getHeight() - y) / HIT_HEIGHT;
        lastVisibleHitIndex = firstVisibleHitIndex + nrOfVisibleHits;
        int last = lastVisibleHitIndex;
        List vsHits = getHits(firstVisibleHitIndex, last);

        for (int i = 0; i < nrOfVisibleHits; ++i){
            JLabel hl = hitLabels[i];
            JLabel pl = prefixLabels[i];
            JLabel tl = postfixLabels[i];
            JLabel ll = hitLabelsLeftContext[i];
            JLabel rl = hitLabelsRightContext[i];
            // Rows past the fetched hits are blanked with zero bounds, which also clears rows left
            // over from a taller layout.
            if (i < vsHits.size()){
                SearchHit hit = (SearchHit) vsHits.get(i);

                labelToHit.put(hl, hit);

                labelToHit.put(pl, hit);
                labelToHit.put(tl, hit);

                labelToHit.put(ll, hit);
                labelToHit.put(rl, hit);

                // Annotation "the cat sat" with position 4 and length 3 gives hit "cat", prefix
                // "the " and postfix " sat"; row i sits at y plus (i+1) row heights, one row below
                // the buttons.
                hl.setText(hit.annotation.substring(hit.hitPositionInAnnotation,
                      hit.hitPositionInAnnotation + hit.hitLength));
                //tooltip:
                String tooltipText = "<html><table border=\"0\"><tr><td> Transcription: </td><td>" + hit.transcriptionName + "</td></tr>" +
                    "<tr><td> Tier name: </td><td>" + hit.tierName + "</td></tr>" +
                    "<tr><td> Tier type: </td><td>" + hit.tierType + "</td></tr>" +
                    "<tr><td> Position in tier: </td><td>" + hit.positionInTier + "</td></tr>";
                // Times are listed only for aligned hits; the HTML table makes Swing render the
                // tooltip as rows.
                if (hit.aligned) {
                    tooltipText += "<tr><td> begin time: </td><td>" + hit.beginTime + "</td></tr>" +
                        "<tr><td> end time: </td><td>" + hit.endTime + "</td></tr>";
                } else {
                    tooltipText += "<tr><td> alignment: </td><td> not aligned </td></tr>";
                }
                tooltipText += "</table></html>";

                hl.setToolTipText(tooltipText);
                // The hit text is centred on the panel's middle column by measuring its width in
                // the label's font.
                int w = getStringWidth(hl.getText(), hl.getFont());
                int hitX = x - w /2;
                hl.setBounds(hitX, y + (i+1) * HIT_HEIGHT, w, HIT_HEIGHT);

                pl.setText(hit.annotation.substring(0, hit.hitPositionInAnnotation));
                int wl = getStringWidth(pl.getText(), pl.getFont());
                // The prefix ends exactly where the hit starts, and the postfix starts where the
                // hit ends.
                int prefixX = hitX - wl;
                pl.setBounds(prefixX, y + (i+1) * HIT_HEIGHT, wl, HIT_HEIGHT);
                pl.setToolTipText(tooltipText);
                tl.setText(hit.annotation.substring(hit.hitPositionInAnnotation + hit.hitLength));
                int wr = getStringWidth(tl.getText(), tl.getFont());
                tl.setBounds(hitX + w, y + (i+1) * HIT_HEIGHT, wr, HIT_HEIGHT);
                tl.setToolTipText(tooltipText);

                // Total width of prefix, hit and postfix, used to put the right context just past
                // the postfix.
                int wt = wl + w + wr;
                int contextX = prefixX;

                // Later entries go further left: a left context [a, b] gives "b  a  ", whose
                // trailing spaces separate it from the prefix.
                String leftContext = "";
                for (int j = 0; j < hit.leftContext.size(); ++j){
                    leftContext = (String) hit.leftContext.get(j) + "  " + leftContext;
                }
                ll.setText(leftContext);
                int lw = getStringWidth(ll.getText(), ll.getFont());
                // The left context is right-aligned against the prefix start; the right context,
                // built as "  c  d" from [c, d], starts after the postfix.
                ll.setBounds(contextX  - lw, y + (i+1) * HIT_HEIGHT, lw, HIT_HEIGHT);

                String rightContext = "";
                for (int j = 0; j < hit.rightContext.size(); ++j){
                    rightContext += "  " + (String) hit.rightContext.get(j);
                }
                rl.setText(rightContext);
                int rw = getStringWidth(rl.getText(), rl.getFont());
                rl.setBounds(contextX  + wt, y + (i+1) * HIT_HEIGHT, rw, HIT_HEIGHT);

            }
            else {
                hl.setText("");
                hl.setBounds(0,0,0,0);
                pl.setText("");
                pl.setBounds(0,0,0,0);
                tl.setText("");
                tl.setBounds(0,0,0,0);
                ll.setText("");
                ll.setBounds(0,0,0,0);
                rl.setText("");
                rl.setBounds(0,0,0,0);
            }
        }
    }

    /**
     * Width in pixels measured with an identity transform and no antialiasing or fractional
     * metrics, truncated to an int.
     */
    private int getStringWidth(String str, Font font){
        return (int) font.getStringBounds(str, new FontRenderContext(new AffineTransform(), false, false)).getWidth();
    }

    private int getStringHeight(String str, Font font){
        return (int) font.getStringBounds(str, new FontRenderContext(new AffineTransform(), false, false)).getHeight();
    }

    /* Initialization */
    public void init(){
        System.out.println("INIT");
        getContentPane().setBackground(ANNEX_BACKGROUND_COLOR);
        // With no layout manager every component is placed by explicit bounds.
        getContentPane().setLayout(null);
        initLabel = new JLabel("ANNEX Search, initializing...");
        initLabel.setBounds(10, 100, 300, 20);
        getContentPane().add(initLabel);

        setVisible(true);

        //Initialize parms
        sessionId = getParameter("sessionId");
        domainId = getParameter("domainId");

        //and get other data
        String documentBase = getDocumentBase().toString();
        // Keeps the document base up to the first "search"; without that word indexOf gives -1 and
        // substring throws before the try block, ending init.
        String serverBase = documentBase.substring(0, documentBase.indexOf("search"));
        //calc serverUrl
        try{
            // The session id goes in as a jsessionid path parameter, so each new connection joins
            // the same servlet session.
            String serverPath = serverBase + "searchServlet" + ";jsessionid=" + sessionId;
            serverURL = new URL(serverPath);
            URL u = serverURL;
            URLConnection uc = u.openConnection();
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);

            //tell the servlet we want a connection
            //tell the servlet which domain:
            PrintStream ps = new PrintStream(uc.getOutputStream(), true,"UTF-8");
            ps.println(domainId);
            ps.println(INIT_CMD);
            ps.flush();
            // The request is closed before reading, since the reply comes only once the body is
            // complete.
            ps.close();

            InputStream inputStream = uc.getInputStream();
            BufferedReader d = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            // INIT reply order: domain name, six counts in format order, then names and types per
            // format as counted lists, then the list of search modes.
            String domainName = d.readLine();
            nEaf = Integer.parseInt(d.readLine());
            nChat = Integer.parseInt(d.readLine());
            nShoebox = Integer.parseInt(d.readLine());
            nPlainText = Integer.parseInt(d.readLine());
            nXmlText = Integer.parseInt(d.readLine());
            nHtmlText = Integer.parseInt(d.readLine());

            // This total gates searching; a zero total shows the empty-domain notice and disables
            // Find.
            nTranscriptionsInDomain = nEaf + nChat + nShoebox + nPlainText + nXmlText + nHtmlText;
            eafTierNames = readNLinesFromServlet(d);
            eafTierTypes = readNLinesFromServlet(d);
            chatTierNames = readNLinesFromServlet(d);
            chatTierTypes = readNLinesFromServlet(d);
            shoeboxTierNames = readNLinesFromServlet(d);
            shoeboxTierTypes = readNLinesFromServlet(d);
            plainTextTierNames = readNLinesFromServlet(d);
            plainTextTierTypes = readNLinesFromServlet(d);
            xmlTextTierNames = readNLinesFromServlet(d);
            xmlTextTierTypes = readNLinesFromServlet(d);
            htmlTextTierNames = readNLinesFromServlet(d);
            htmlTextTierTypes = readNLinesFromServlet(d);
            // Mode names come from the server; the search branch checks them for "regular" to
            // decide on local pattern validation.
            ArrayList modesList = readNLinesFromServlet(d);
            String [] modes = new String [modesList.size()];
            for (int i = 0; i < modesList.size(); ++i){
                modes[i] = (String) modesList.get(i);
            }
            inputStream.close();
            d.close();

            //Fonts
            smallFont = new Font("Serif", Font.PLAIN, 10);
            normalFont = new Font("Serif", Font.PLAIN, 14);
            hitFont = new Font("Serif", Font.BOLD, 14);
            contextFont = new Font("Serif", Font.PLAIN, 14);
            monoFont = new Font("Monospaced", Font.PLAIN, 14);
            italicFont = new Font("Serif", Font.ITALIC, 14);
            boldFont = new Font("Serif", Font.BOLD, 20);

            //Focus manager
            keyboardManager = new DefaultKeyboardFocusManager();

            getContentPane().remove(initLabel);

            //Domain label
            JPanel p = new JPanel();
            p.setBackground(ANNEX_BACKGROUND_COLOR);
            p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
            p.setBounds(20, 10, getWidth()-20, 30);
            getContentPane().add(p);
            JLabel dl = new JLabel("Domain: ");
            dl.setFont(boldFont);
            p.add(dl);
            dl = new JLabel(domainName);
            dl.setFont(italicFont);
            p.add(dl);


            JPanel typePanel = new JPanel();
            typePanel.setBackground(ANNEX_BACKGROUND_COLOR);
            typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.X_AXIS));
            typePanel.setBounds(20, 45, getWidth()-20, 30);
            getContentPane().add(typePanel);
            JLabel typeLabel = new JLabel("Types: ");
            typeLabel.setFont(boldFont);
            typePanel.add(typeLabel);

            JCheckBox check = null;
            // A checkbox exists only for a format with at least one transcription and starts
            // checked; other formats keep a null checkbox, which setQueryDomain and
            // fillTierConstraintsCombo test for.
            if (nEaf > 0){
                check = new JCheckBox("EAF");
                check.setBackground(ANNEX_BACKGROUND_COLOR);
                check.setForeground(new Color(0,0,0));
                String text = Integer.toString(nEaf) + "  " ;
                JLabel number = new JLabel(text);
                number.setFont(smallFont);
                checkEaf = check;
                checkEaf.setSelected(true);
                checkEaf.addItemListener(this);
                typePanel.add(check);
                typePanel.add(number);
            }
            if (nChat > 0) {
                check = new JCheckBox("CHAT");
                check.setBackground(ANNEX_BACKGROUND_COLOR);
                check.setForeground(new Color(0,0,0));
                String text = Integer.toString(nChat) + "  " ;
                JLabel number = new JLabel(text);
                number.setFont(smallFont);
                checkChat = check;
                checkChat.setSelected(true);
                checkChat.addItemListener(this);
                typePanel.add(check);
                typePanel.add(number);
            }
            if (nShoebox > 0) {
                check = new JCheckBox("SHOEBOX");
                check.setBackground(ANNEX_BACKGROUND_COLOR);
                check.setForeground(new Color(0,0,0));
                String text = Integer.toString(nShoebox) + "  " ;
                JLabel number = new JLabel(text);
                number.setFont(smallFont);
                checkShoebox = check;
                checkShoebox.setSelected(true);
                checkShoebox.addItemListener(this);
                typePanel.add(check);
                typePanel.add(number);
            }
            if (nPlainText > 0) {
                check = new JCheckBox("TEXT");
                check.setBackground(ANNEX_BACKGROUND_COLOR);
                check.setForeground(new Color(0,0,0));
                String text = Integer.toString(nPlainText) + "  " ;
                JLabel number = new JLabel(text);
                number.setFont(smallFont);
                checkText = check;
                checkText.setSelected(true);
                checkText.addItemListener(this);
                typePanel.add(check);
                typePanel.add(number);
            }
            if (nXmlText > 0) {
                check = new JCheckBox("XML");
                check.setBackground(ANNEX_BACKGROUND_COLOR);
                check.setForeground(new Color(0,0,0));
                String text = Integer.toString(nXmlText) + "  " ;
                JLabel number = new JLabel(text);
                number.setFont(smallFont);
                checkXml = check;
                checkXml.setSelected(true);
                checkXml.addItemListener(this);
                typePanel.add(check);
                typePanel.add(number);
            }
            if (nHtmlText > 0) {
                check = new JCheckBox("HTML");
                check.setBackground(ANNEX_BACKGROUND_COLOR);
                check.setForeground(new Color(0,0,0));
                String text = Integer.toString(nHtmlText) + "  " ;
                JLabel number = new JLabel(text);
                number.setFont(smallFont);
                checkHtml = check;
                checkHtml.setSelected(true);
                checkHtml.addItemListener(this);
                typePanel.add(check);
                typePanel.add(number);
            }

            // Shown in place of checkboxes when no format has any transcription.
            if (nTranscriptionsInDomain == 0){
                emptyDomainLabel = new JLabel("No data accessable for this user");
                typePanel.add(emptyDomainLabel);
            }



            //Search panel:
            JPanel modePanel = new JPanel();
            modePanel.setBackground(ANNEX_BACKGROUND_COLOR);
            modePanel.setLayout(new BoxLayout(modePanel, BoxLayout.X_AXIS));
            modePanel.setBounds(20, 90, 640, 30);
            getContentPane().add(modePanel);
            JLabel searchModeLabel = new JLabel("Mode: ");
            searchModeLabel.setFont(boldFont);
            modePanel.add(searchModeLabel);
            searchModeChooser = new JComboBox(modes);
            searchModeChooser.setBackground(ANNEX_BACKGROUND_COLOR);
            modePanel.add(searchModeChooser);
            JLabel inLabel = new JLabel("  in  ");
            inLabel.setFont(normalFont);
            modePanel.add(inLabel);
            tierConstraintsChooser = new JComboBox();
            tierConstraintsChooser.setBackground(ANNEX_BACKGROUND_COLOR);
            // The chooser is filled before its listener is attached, so this first fill marks no
            // domain change.
            fillTierConstraintsCombo();
            tierConstraintsChooser.addItemListener(this);
            modePanel.add(tierConstraintsChooser);


            //Query panel
            JPanel queryPanel = new JPanel();
            queryPanel.setBackground(ANNEX_BACKGROUND_COLOR);
            queryPanel.setLayout(new BoxLayout(queryPanel, BoxLayout.X_AXIS));
            queryPanel.setBounds(20, 130, 630, 30);
            getContentPane().add(queryPanel);


            queryPanel.add(new JLabel("         "));
            findButton = new JButton("Find");
            findButton.setBackground(ANNEX_BACKGROUND_COLOR);

            findButton.addActionListener(this);
            queryPanel.add(findButton);

            queryPanel.add(new JLabel("  "));
            queryField = new JTextField("", 50);
            queryField.addActionListener(this);

            queryField.requestFocus();

            queryPanel.add(queryField);

            queryPanel.add(new JLabel("  "));
            progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true);
            progressBar.setString("");
            queryPanel.add(progressBar);
            queryPanel.add(new JLabel(" "));
            cancelButton = new JButton("Cancel");
            cancelButton.setBackground(ANNEX_BACKGROUND_COLOR);
            cancelButton.addActionListener(this);
            queryPanel.add(cancelButton);
            // Cancel is hidden until a search or save starts.
            cancelButton.setVisible(false);

            //Feedback panel
            JLabel label = new JLabel("#hits");
            label.setFont(normalFont);
            // Names sit at x 65 and their values at 240, three rows 20 pixels apart;
            // updateStatistics writes the padded counts into the value labels.
            int x = 65;
            label.setBounds(x, 180, 200, 20);
            getContentPane().add(label);


            nHitsLabel = new JLabel(":");
            nHitsLabel.setFont(monoFont);
            nHitsLabel.setBounds(240, 180, 200, 20);
            getContentPane().add(nHitsLabel);


            label = new JLabel("#annotations with a hit");
            label.setFont(normalFont);
            x = 65;
            label.setBounds(x, 200, 200, 20);
            getContentPane().add(label);
            nAnnotationsWithHitLabel = new JLabel(":");
            nAnnotationsWithHitLabel.setFont(monoFont);
            nAnnotationsWithHitLabel.setBounds(240, 200, 200, 20);
            getContentPane().add(nAnnotationsWithHitLabel);

             label = new JLabel("#annotations investigated");
            label.setFont(normalFont);
            x = 65;
            label.setBounds(x, 220, 200, 20);
            getContentPane().add(label);
            nAnnotationsSearchedLabel = new JLabel(":");
            nAnnotationsSearchedLabel.setFont(monoFont);
            nAnnotationsSearchedLabel.setBounds(240, 220, 200, 20);
            getContentPane().add(nAnnotationsSearchedLabel);

            saveButton = new JButton("Save Hits");
            saveButton.setBackground(ANNEX_BACKGROUND_COLOR);
            saveButton.setBounds(450, 210, 100, 26);
            saveButton.addActionListener(this);
            // Hidden until a search ends or is cancelled with at least one hit.
            saveButton.setVisible(false);
            getContentPane().add(saveButton);

            hitPanel = new JPanel();
            hitPanel.setBackground(ANNEX_BACKGROUND_COLOR);
            hitPanel.setLayout(null);
            mouseListener = new MouseHandler();
            // The same handler is put on the panel and on every hit label below, so the popup
            // opens anywhere and double-clicks reach the labels.
            hitPanel.addMouseListener(mouseListener);

            getContentPane().add(hitPanel);

            prevButton = new JButton("<");
            prevButton.setBackground(ANNEX_BACKGROUND_COLOR);
            prevButton.addActionListener(this);
            prevButton.setVisible(false);
            // The paging buttons live inside the hit panel and are positioned by newLayout.
            hitPanel.add(prevButton);

            nextButton = new JButton(">");
            nextButton.setBackground(ANNEX_BACKGROUND_COLOR);
            nextButton.addActionListener(this);
            nextButton.setVisible(false);
            hitPanel.add(nextButton);

            hitLabels = new JLabel[MAX_VISIBLE_HITS];
            hitLabelsLeftContext = new JLabel[MAX_VISIBLE_HITS];
            hitLabelsRightContext = new JLabel[MAX_VISIBLE_HITS];

            prefixLabels = new JLabel[MAX_VISIBLE_HITS];
            postfixLabels = new JLabel[MAX_VISIBLE_HITS];

            // A fixed pool of five labels per row, made once and reused by newLayout: bold hit,
            // plain prefix and postfix, italic contexts.
            for (int i = 0; i < MAX_VISIBLE_HITS; ++i){
                label = new JLabel();
                label.setFont(hitFont);
                label.setVisible(true);
                label.addMouseListener(mouseListener);
                hitPanel.add(label);
                hitLabels[i] = label;

                JLabel prefix = new JLabel();
                prefix.setFont(normalFont);
                prefix.setVisible(true);
                prefix.addMouseListener(mouseListener);
                hitPanel.add(prefix);
                prefixLabels[i] = prefix;

                JLabel postfix = new JLabel();
                postfix.setFont(normalFont);
                postfix.setVisible(true);
                postfix.addMouseListener(mouseListener);
                hitPanel.add(postfix);
                postfixLabels[i] = postfix;

                JLabel leftLabel = new JLabel();
                leftLabel.setFont(italicFont);
                leftLabel.setVisible(true);
                leftLabel.addMouseListener(mouseListener);
                hitPanel.add(leftLabel);
                hitLabelsLeftContext[i] = leftLabel;

                JLabel rightLabel = new JLabel();
                rightLabel.setFont(italicFont);
                rightLabel.setVisible(true);
                rightLabel.addMouseListener(mouseListener);
                hitPanel.add(rightLabel);
                hitLabelsRightContext[i] = rightLabel;
            }

            // The map and buffer are created here, so clearHits and newLayout depend on init
            // having reached this point.
            labelToHit = new HashMap();

            bufferedHits = new ArrayList();

            // Zero-size button used only as a focus target during a search.
            invisibleButton = new JButton("Save Hits");
            invisibleButton.setBounds(0,0,0,0);
            invisibleButton.setVisible(true);
            getContentPane().add(invisibleButton);

            // Popup holding the tooltip toggle, opened by right-click in the hit area.
            popup = new JPopupMenu();
            infoBalloonToggle = new JCheckBoxMenuItem("  enable info balloons");
            infoBalloonToggle.addActionListener(this);
            popup.add(infoBalloonToggle);

            // Tooltips appear and reappear at once and stay up for 1000000 ms, but start disabled
            // until the popup toggle enables them.
            ToolTipManager.sharedInstance().setInitialDelay(0);
            ToolTipManager.sharedInstance().setReshowDelay(0);
            ToolTipManager.sharedInstance().setDismissDelay(1000000);
            ToolTipManager.sharedInstance().setEnabled(false);

            // Resizing reruns the layout through ComponentHandler.
            addComponentListener(new ComponentHandler());

            // Initial size, also returned as the preferred size until the first resize replaces
            // it.
            dimension = new Dimension(670, 700);
            setSize(dimension);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Returned by getPreferredSize; set in init and on every resize.
     */
    private Dimension dimension;
    public Dimension getPreferredSize(){
        return dimension;
    }

    /* GUI fillings */
    private void fillTierConstraintsCombo(){
        tierConstraintsChooser.removeAllItems();
        tierConstraintsChooser.addItem(" All Tiers");

        //lists with too many entries are left out
        int maxTypes = 200;
        int maxTiers = 200;
        HashSet set = new HashSet();
        if ((checkEaf != null) && checkEaf.isSelected() && (eafTierTypes.size() < maxTypes)){
            set.addAll(eafTierTypes);
        }
        if ((checkChat != null) && checkChat.isSelected() && (chatTierTypes.size() < maxTypes)){
            set.addAll(chatTierTypes);
        }
        if ((checkShoebox != null) && checkShoebox.isSelected() && (shoeboxTierTypes.size() < maxTypes)){
            set.addAll(shoeboxTierTypes);
        }
        if ((checkText != null) && checkText.isSelected() && (plainTextTierTypes.size() < maxTypes)){
            set.addAll(plainTextTierTypes);
        }
        if ((checkXml != null) && checkXml.isSelected() && (xmlTextTierTypes.size() < maxTypes)){
            set.addAll(xmlTextTierTypes);
        }
        if ((checkHtml != null) && checkHtml.isSelected() && (htmlTextTierTypes.size() < maxTypes)){
            set.addAll(htmlTextTierTypes);
        }
        // The TreeSet merges duplicates across formats and sorts in natural string order; blank
        // entries are skipped.
        Iterator it = (new TreeSet(set)).iterator();
        while (it.hasNext()){
            String type = (String) it.next();
            if (type.trim().length() > 0){
                tierConstraintsChooser.addItem(TYPE_LABEL + type);
            }
        }
        //tiername;

        set = new HashSet();
        if ((checkEaf != null) && checkEaf.isSelected() && (eafTierNames.size() < maxTiers)){
            set.addAll(eafTierNames);
        }
        if ((checkChat != null) && checkChat.isSelected() && (chatTierNames.size() < maxTiers)){
            set.addAll(chatTierNames);
        }
        if ((checkShoebox != null) && checkShoebox.isSelected() && (shoeboxTierNames.size() < maxTiers)){
            set.addAll(shoeboxTierNames);
        }
        if ((checkText != null) && checkText.isSelected() && (plainTextTierNames.size() < maxTiers)){
            set.addAll(plainTextTierNames);
        }
        if ((checkXml != null) && checkXml.isSelected() && (xmlTextTierNames.size() < maxTiers)){
            set.addAll(xmlTextTierNames);
        }
        if ((checkHtml != null) && checkHtml.isSelected() && (htmlTextTierNames.size() < maxTiers)){
            set.addAll(htmlTextTierNames);
        }
        // Tier names are gathered, sorted and filtered the same way as the types above.
        it = (new TreeSet(set)).iterator();
        while (it.hasNext()){
            String tier = (String) it.next();
            if (tier.trim().length() > 0){
                tierConstraintsChooser.addItem(NAME_LABEL + tier);
            }
        }
    }

    /* Mouse events */
    private class MouseHandler extends MouseInputAdapter{
        /**
         * Right button or the platform's popup trigger opens the menu at the pointer in the
         * clicked component.
         */
        public void mousePressed(MouseEvent ev){
            if ((ev.isPopupTrigger()) || SwingUtilities.isRightMouseButton(ev)) {
               popup.show(ev.getComponent(),
                      ev.getX(), ev.getY());
            }
        }

        public void mouseReleased(MouseEvent ev){
        }

        /**
         * A double-click on any label of a filled row opens that hit; labels of empty rows are not
         * in the map, so nothing happens there.
         */
        public void mouseClicked(MouseEvent ev){
            if (ev.getClickCount() == 2){
                SearchHit h = (SearchHit) labelToHit.get(ev.getSource());
                if (h != null){
                    try {
                        System.out.println(h.transcriptionNodeId);
                        // The address is relative to the code base and sends the node id, begin
                        // time, a duration of end minus begin and the encoded tier name, whether
                        // or not the hit is aligned.
                        String path = getCodeBase() + "runLoader?nodeid=" + h.transcriptionNodeId + "&time=" + h.beginTime
                                + "&duration=" + (h.endTime - h.beginTime) + "&tier=" + URLEncoder.encode(h.tierName, "UTF-8");
                        // Transcription names ending in "eaf" also get a timeline view request.
                        if (h.transcriptionName.endsWith("eaf")){
                            path += "&viewType=timeline";
                        }

                        // The tier name is encoded above, as it may hold '&', '?' or '%'; of the
                        // rest only '#' and space are escaped here.
                        String pathEncoded = path.replaceAll("#", "%23").replaceAll(" ", "%20");
                        System.out.println("encoded: " + pathEncoded);
                        URL u = new URL(pathEncoded);
                        // The document opens in a new browser window.
                        getAppletContext().showDocument(u, "_blank");
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }

        }
    }

    /**
     * Writes a header and then one comma-separated row per hit to saveFile, fetching hits in
     * batches until all are written or savingHits is cleared.
     */
    private class HitSaver implements Runnable {
        /* Saving hits when asked */
        public void run(){
            BufferedWriter b = null;
            try{

                // Hits are fetched and flushed ten at a time, so Cancel takes effect within one
                // batch.
                int BATCH_SIZE = 10;
                FileOutputStream fos = new FileOutputStream(saveFile);
                OutputStreamWriter w = new OutputStreamWriter(fos, "UTF-8");
                b = new BufferedWriter(w);
                // At most MAX_TO_BE_SAVED hits are saved; also the divisor for progress.
                int nToBeSaved = (nHits < MAX_TO_BE_SAVED) ? nHits : MAX_TO_BE_SAVED;

                // The bar text shows the save; the poll timer moves the bar value from progress.
                progressBar.setString("Saving");

                //Write header
                b.write("Search pattern: " + " " + queryString);
                b.newLine();
                b.write("Search mode: " + queryMode);
                b.newLine();
                b.newLine();
                b.write("Annotation, HitPositionInAnnotation, HitLength, HitNumberInAnnotation, AnnotationBeginTime, AnnotationEndTime, HitPositionInTier, TierName, TierType, LeftContext, RightContext, TranscriptionName");
                b.newLine();
                b.newLine();
                // With 25 hits, batches start at 0, 10 and 20 and progress reads 0, 0.4 and 0.8;
                // the loop also ends as soon as Cancel clears savingHits.
                for (int i = 0; (i < nToBeSaved) && savingHits; i += BATCH_SIZE){
                    progress = ((float) i / (float) nToBeSaved);
                    // getHits fetches missing hits from the server and appends them to the shared
                    // buffer.
                    List hits = getHits(i, i+BATCH_SIZE);
                    for (int j = 0; j < hits.size(); ++j){
                        SearchHit hit = (SearchHit) hits.get(j);
                        //escape commas
                        b.write(hit.annotation.replaceAll(",", "\\\\,") + ",");
                        b.write(hit.hitPositionInAnnotation + ",");
                        b.write(hit.hitLength + ",");
                        b.write(hit.hitNumberInAnnotation + ",");
                        b.write(hit.beginTime + ",");
                        b.write(hit.endTime + ",");
                        b.write(hit.positionInTier + ",");
                        b.write(hit.tierName + ",");
                        b.write(hit.tierType + ",");
                        // Contexts are joined as on screen but without edge spaces: left context
                        // [a, b] becomes "b  a", right context [c, d] becomes "c  d".
                        if (hit.leftContext.size() > 0){
                            String leftContext = (String) hit.leftContext.get(0);
                            for (int k = 1; k < hit.leftContext.size(); ++k) {
                                leftContext = (String) hit.leftContext.get(k) + "  " + leftContext;
                            }
                            b.write(leftContext.replaceAll(",", "\\\\,"));
                        }
                        b.write(",");
                        if (hit.rightContext.size() > 0){
                            String rightContext = (String) hit.rightContext.get(0);
                            for (int k = 1; k < hit.rightContext.size(); ++k) {
                                rightContext = rightContext + "  " + (String) hit.rightContext.get(k);
                            }
                            b.write(rightContext.replaceAll(",", "\\\\,"));
                        }
                        b.write(",");
                        b.write(hit.transcriptionName);
                        b.newLine();
                    }
                    // Flushing each batch keeps complete rows on disk when a save is stopped.
                    b.flush();
                }
                // Closes the file, stops the progress timer and resets the bar whether the loop
                // finished or was cancelled.
                b.close();
                pollTimer.stop();
                progressBar.setValue(0);
                progressBar.setString("");
                cancelButton.setVisible(false);
                // The completion message shows only when the loop was not cancelled.
                if (savingHits){
                    JOptionPane.showMessageDialog(null,"Ready saving hits","Save Hits",JOptionPane.INFORMATION_MESSAGE);
                }

            }
            catch (IOException e){
                e.printStackTrace();
                // A failed write leaves the file open; it is closed here.
                try { if (b != null) b.close(); } catch (IOException c) {}
                // The error text is shown to the user.
                JOptionPane.showMessageDialog(null, e.toString(), "Save Hits", JOptionPane.ERROR_MESSAGE);
            }
            // Cleared after both normal and failed saves, which lets searching and paging run
            // again.
            savingHits = false;
        }
    }
}
