/*
 * Builds and maintains a PostgreSQL search index of annotation tiers and annotations from corpus
 * transcription files. `main` runs a bulk rebuild. For each of six MIME types, it asks the corpus
 * structure database for matching nodes, parses each file into an AnnexTranscription and writes
 * its rows into `search.new_*` tables. Ids for those rows come from an 'indices' counter row.
 * After indexing, the new tables replace the live ones, unless some rollback failed. `addNode` and
 * `removeNode` edit the live tables one node at a time. The shared insert statements must be
 * prepared for the target tables before the per-transcription ingest runs, and each transcription
 * is written in its own transaction.
 */
package mpi.annex.search;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import mpi.annex.data.AnnexAnnotation;
import mpi.annex.data.AnnexTier;
import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;
import mpi.corpusstructure.CorpusStructureDB;

/**
 * Search corpus db writer
 */
public class SearchCorpusDB
{
    // Column positions in the prog_data row (label, tier_id, ann_id), used with getInt by both the
    // bulk ingest and addNode.
    private static final int TIER_ID = 2;
    private static final int ANN_ID = 3;
    /**
     * Static, so the counts are shared by every instance in the JVM. The bulk ingest resets them
     * to zero at its start and reads them at the end to decide whether to swap tables.
     */
    private static int rollbacks;
    private static int missedRollbacks;

    /**
     * One connection serves every statement here. Its autocommit flag is switched off and restored
     * around each transactional write.
     */
    private Connection con;
    
    /**
     * Insert statements reused for every tier and annotation row. Which tables they write to
     * depends on the last `prepareStatements` call: the live tables from the three-argument
     * constructor, or the `new_` tables during a bulk ingest.
     */
    private PreparedStatement stTier;
    private PreparedStatement stAnnotation;
    
    /**
     * Report lists of file descriptions, one per failure kind. They are created only by the bulk
     * ingest, so `process` must not run before it.
     */
    private ArrayList permissionDenied,notExisting,emptyTranscriptions,notParsable,dbProblem;
    
    /**
     * Loads the PostgreSQL JDBC driver once per class load. A failure is only printed, so the
     * later `getConnection` call is where it would surface.
     */
    static 
    {
        try
        {
            Class.forName("org.postgresql.Driver");
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    /**
     * Opens the connection and prepares the inserts against the live tables. This is the form
     * needed before `addNode`, which writes to the live tables directly.
     */
    public SearchCorpusDB(String dbURL, String dbUser, String dbPassword) throws Exception
    {
        con = DriverManager.getConnection(dbURL, dbUser, dbPassword);
        prepareStatements("search.annotations", "search.tiers");

    }
    /**
     * Opens the connection only, with no statements prepared. The bulk ingest used by `main`
     * prepares its own statements for the `new_` tables.
     */
    public SearchCorpusDB(String dbURL, String dbUser, String dbPassword, boolean otherDummy) throws Exception
    {
        con = DriverManager.getConnection(dbURL, dbUser, dbPassword);
    }
    
    public void close()
    {
        try { con.close(); } catch (Exception e) {}
    }
    
    /**
     * Statements use positional VALUES, so the parameter order set in the per-transcription ingest
     * must match the column order of the CREATE TABLE definitions.
     */
    private void prepareStatements(String annotationTM, String tierTM) throws Exception
    {
        stAnnotation = con.prepareStatement("INSERT INTO " + annotationTM + " VALUES(?, ?, ?, ?, " +
                                          "?, ?, ?, ?)");
        stTier = con.prepareStatement("INSERT INTO " + tierTM + " VALUES(?, ?, ?, ?, " +
                                            "?, ?, ?, ?, ?)");
    }
    
    /**
     * Rebuilds the whole search database beside the live one. It creates fresh `new_` tables,
     * seeds the id counter, ingests every MIME type, prints the failure lists and indexes the new
     * tables. The live tables are replaced only if every failed transcription was rolled back
     * cleanly. Any exception before the swap leaves the live tables untouched.
     */
    private void ingest()
    {
        long start_stopwatch = start_stopwatch();
        AnnexUtil.debugLevel = 0;
        try
        {
            Statement st = con.createStatement();
            // Fails harmlessly when the schema already exists, and the error is ignored.
            try { st.executeUpdate("CREATE SCHEMA search"); } catch (Exception e) {}
            // Clears leftovers of an earlier run that never reached the rename. Errors are ignored
            // when the tables are absent.
            try { st.executeUpdate("DROP TABLE search.new_annotations CASCADE"); } catch (Exception e) {}
            try { st.executeUpdate("DROP TABLE search.new_tiers CASCADE"); } catch (Exception e) {}
            try { st.executeUpdate("DROP TABLE search.new_prog_data CASCADE"); } catch (Exception e) {}
            st.executeUpdate("CREATE TABLE search.new_tiers (tier_id INTEGER, tier_name TEXT, " +
                             "tier_type TEXT, default_locale TEXT, participant TEXT, " +
                                                          "n_annotations INTEGER, ref_tier_id INTEGER, transcription_type INTEGER, node_id TEXT)");
            st.executeUpdate("CREATE TABLE search.new_annotations (ann_id INTEGER, annotation TEXT, position " +
                             "INTEGER, begin_time BIGINT, end_time BIGINT, ref_ann_id INTEGER, aligned BOOLEAN, " +
                             "ann_tier_id INTEGER)");
            st.executeUpdate("CREATE TABLE search.new_prog_data (label TEXT, tier_id INTEGER, ann_id INTEGER)");
            
            // Seeds the counter at 0 and 0, so the first tier and the first annotation ingested
            // get id 0.
            st.executeUpdate("INSERT INTO search.new_prog_data VALUES ('indices', 0, 0)");
            // Repoints the shared insert statements at the new tables before any transcription is
            // processed.
            prepareStatements("search.new_annotations", "search.new_tiers");

            // Fresh lists per run; `process` appends to them and the report below prints them.
            permissionDenied = new ArrayList();
            notExisting = new ArrayList();
            notParsable = new ArrayList();
            emptyTranscriptions = new ArrayList();
            dbProblem = new ArrayList();

            rollbacks = 0;
            missedRollbacks = 0;
            int i;

            long start_stopwatch_eaf = start_stopwatch();
            Stats eaf = process("text/x-eaf+xml");
            stop_stopwatch(start_stopwatch_eaf);

            long start_stopwatch_shoebox = start_stopwatch();
            Stats shoebox = process("text/x-shoebox-text");
            stop_stopwatch(start_stopwatch_shoebox);

            long start_stopwatch_chat = start_stopwatch();
            Stats chat = process("text/x-chat");
            stop_stopwatch(start_stopwatch_chat);

            long start_stopwatch_plain_text = start_stopwatch();
            Stats plainText = process("text/plain");
            stop_stopwatch(start_stopwatch_plain_text);

            long start_stopwatch_html = start_stopwatch();
            Stats html = process("text/html");
            stop_stopwatch(start_stopwatch_html);

            long start_stopwatch_xml = start_stopwatch();
            Stats xml = process("text/xml");
            stop_stopwatch(start_stopwatch_xml);

            
            System.out.println("Ready parsing...");
            if(notExisting.size() > 0)
            {
                System.out.println("\n\nNot exisiting:\n");
            }
            for(i=0; i<notExisting.size(); i++)
            {
                System.out.println(notExisting.get(i));
            }
            if(permissionDenied.size() > 0)
            {
                System.out.println("\n\nPermission denied:\n");
            }
            for(i=0; i<permissionDenied.size(); i++)
            {
                System.out.println(permissionDenied.get(i));
            }
            if(emptyTranscriptions.size() > 0)
            {
                System.out.println("\n\nEmpty Transcriptions:\n");
            }
            for(i=0; i<emptyTranscriptions.size(); i++)
            {
                System.out.println(emptyTranscriptions.get(i));
            }
            if(notParsable.size() > 0)
            {
                System.out.println("\n\nNot parsable:\n");
            }
            for(i=0; i<notParsable.size(); i++)
            {
                System.out.println(notParsable.get(i));
            }
            if(dbProblem.size() > 0)
            {
                System.out.println("\n\nDatabase problem:\n");
            }
            for(i=0; i<dbProblem.size(); i++)
            {
                System.out.println(dbProblem.get(i));
            }
            
            // Index names are unique within a PostgreSQL schema, so the live tables' indexes must
            // be dropped before indexes with the same names can be created on the new tables.
            try { st.executeUpdate("DROP INDEX search.annotation_index CASCADE"); } catch (Exception e) {}
            try { st.executeUpdate("DROP INDEX search.ann_id_index CASCADE"); } catch (Exception e) {}
            try { st.executeUpdate("DROP INDEX search.ann_tier_id_index CASCADE"); } catch (Exception e) {}
            try { st.executeUpdate("DROP INDEX search.node_id_index CASCADE"); } catch (Exception e) {}
            try { st.executeUpdate("DROP INDEX search.tier_id_index CASCADE"); } catch (Exception e) {}
            try { st.executeUpdate("DROP INDEX search.tier_name_index CASCADE"); } catch (Exception e) {}
            try { st.executeUpdate("DROP INDEX search.tier_type_index CASCADE"); } catch (Exception e) {}
            try { st.executeUpdate("DROP INDEX search.default_locale_index CASCADE"); } catch (Exception e) {}
            try { st.executeUpdate("DROP INDEX search.participant_index CASCADE"); } catch (Exception e) {}
            try { st.executeUpdate("DROP INDEX search.transcription_type_index CASCADE"); } catch (Exception e) {}
            
            System.out.println("\n\ncreating annotation index....");
            long start_stopwatch_annotation_index = start_stopwatch();
            // Indexes are built after all rows are loaded, so the inserts above do not have to
            // maintain them.
            st.executeUpdate("CREATE INDEX annotation_index ON search.new_annotations( annotation )");
            stop_stopwatch(start_stopwatch_annotation_index);

            System.out.println("creating annotation id index....");
            long start_stopwatch_ann_id_index = start_stopwatch();
            st.executeUpdate("CREATE INDEX ann_id_index ON search.new_annotations( ann_id )");
            stop_stopwatch(start_stopwatch_ann_id_index);

            System.out.println("creating annotation tier id index....");
            long start_stopwatch_ann_tier_id_index = start_stopwatch();
            st.executeUpdate("CREATE INDEX ann_tier_id_index ON search.new_annotations( ann_tier_id )");
            stop_stopwatch(start_stopwatch_ann_tier_id_index);

            System.out.println("\ncreating node id index....");
            long start_stopwatch_node_id_index = start_stopwatch();
            st.executeUpdate("CREATE INDEX node_id_index ON search.new_tiers( node_id )");
            stop_stopwatch(start_stopwatch_node_id_index);

            System.out.println("creating tier id index....");
            long start_stopwatch_tier_id_index = start_stopwatch();
            st.executeUpdate("CREATE INDEX tier_id_index ON search.new_tiers( tier_id )");
            stop_stopwatch(start_stopwatch_tier_id_index);

            System.out.println("creating tier name index....");
            long start_stopwatch_tier_name_index = start_stopwatch();
            st.executeUpdate("CREATE INDEX tier_name_index ON search.new_tiers( tier_name )");
            stop_stopwatch(start_stopwatch_tier_name_index);
            
            System.out.println("creating tier type index....");
            long start_stopwatch_tier_type_index = start_stopwatch();
            st.executeUpdate("CREATE INDEX tier_type_index ON search.new_tiers( tier_type )");
            stop_stopwatch(start_stopwatch_tier_type_index);

            System.out.println("creating default locale index....");
            long start_stopwatch_default_locale_index = start_stopwatch();
            st.executeUpdate("CREATE INDEX default_locale_index ON search.new_tiers( default_locale )");
            stop_stopwatch(start_stopwatch_default_locale_index);

            System.out.println("creating participant index....");
            long start_stopwatch_participant_index = start_stopwatch();
            st.executeUpdate("CREATE INDEX participant_index ON search.new_tiers( participant )");
            stop_stopwatch(start_stopwatch_participant_index);

            System.out.println("creating transcription type index....");
            long start_stopwatch_transcription_type_index = start_stopwatch();
            st.executeUpdate("CREATE INDEX transcription_type_index ON search.new_tiers( transcription_type )");
            stop_stopwatch(start_stopwatch_transcription_type_index);
                       
            printStats(eaf, "EAF");
            printStats(chat, "CHAT");
            printStats(shoebox, "SHOEBOX");
            printStats(plainText, "PLAIN TEXT");
            printStats(html, "HTML TEXT");
            printStats(xml, "XML TEXT");
            
            System.out.println("Needed " + rollbacks + " rollbacks");
            System.out.println("Missed " + missedRollbacks + " rollbacks");
            
            // A failed rollback may have left partial rows or an advanced counter in the new
            // tables. In that case the run stops here with exit status 0, and the live tables are
            // never dropped.
            if(missedRollbacks > 0)
            {
                System.out.println("DUE TO MISSED ROLLBACKS NO NEW DATABASE!!!!");
                System.out.println("The current search database is still usable");
                System.out.println("In the log info above the problematic rollbacks are marked with:");
                mentionRollbackProblem();
                System.out.println("The current search database is still usable");
                stop_stopwatch(start_stopwatch);
                
                System.exit(0);
            }
            
            System.out.println("\nReplacing tables...");
            long start_stopwatch_replace = start_stopwatch();
            // Drop-then-rename swaps the tables. The renamed tables keep the indexes just built on
            // them.
            try { st.executeUpdate("DROP TABLE search.annotations CASCADE"); } catch (Exception e) {}
            try { st.executeUpdate("DROP TABLE search.tiers CASCADE"); } catch (Exception e) {}
            try { st.executeUpdate("DROP TABLE search.prog_data CASCADE"); } catch (Exception e) {}
            st.executeUpdate("ALTER TABLE search.new_annotations RENAME TO annotations");
            st.executeUpdate("ALTER TABLE search.new_tiers RENAME TO tiers");
            st.executeUpdate("ALTER TABLE search.new_prog_data RENAME TO prog_data");
            stop_stopwatch(start_stopwatch_replace);
            
            System.out.print("\nReady!!, total ");
            stop_stopwatch(start_stopwatch);
            
            st.close();
            // Closes the connection, so this instance cannot be used after a bulk ingest.
            con.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Fetches all corpus nodes of one MIME type and ingests each file. It tallies the outcomes in
     * a Stats object and appends a description of every failed file to the matching report list.
     * Only a file that exists, is readable, parses as valid and has tiers adds tier, annotation
     * and size counts.
     */
    private Stats process(String mimeType)
    {
        CorpusStructureDB csDB = AnnexUtil.getCorpusStructureDB();
        String[] result;
        String[] fInclude = new String[1];
        String[] oItemKeys = null;
        String oNameFilter = null; 
        String rootID = csDB.getRootNodeId();
        String mimeTypes[] = null;
        boolean mimeTypeExclude = true;
        Stats s = new Stats();
        fInclude[0] = mimeType;
        
        // The fInclude array carries the single MIME type used to filter the descendants of the
        // root node.
        result = csDB.getDescendants(rootID, 8, fInclude, oNameFilter, mimeTypeExclude);
        
        System.out.println(mimeType + " processing " + result.length + " files:");
        
        // Progress is printed about every 1% of the files. For example, with 250 files mod is 2
        // and a fraction is printed for every second file; with 50 files the division gives 0,
        // which is raised to 1 so the modulo never divides by zero.
        int mod = result.length / 100;
        if(mod < 1)
        {
            mod = 1;
        }
        for(int i=0; i<result.length; i++)
        {
            if(i % mod == 0)
            {
                System.out.printf("%.2f ", (float)i/result.length);
            }
            s.nFiles++;
            String filePath = AnnexUtil.getFilePathFor(result[i]);
            File tF = new File(filePath);
            // Missing files are only listed. Their count shows as the gap between nFiles and
            // nExist.
            if(!tF.exists())
            {
                notExisting.add(mimeType + "  ne  " + filePath);
            }
            else
            {
                s.nExist++;
                if(!tF.canRead())
                {
                    permissionDenied.add(mimeType + "  pd  " + filePath);
                    s.nPermissionDenied++;
                    continue;
                }
                
                AnnexTranscription transcription = null;
                try 
                {
                    // Any parse exception is swallowed. The null transcription is then reported as
                    // not parsable below.
                    transcription = new AnnexTranscription(result[i], tF);
                }
                catch (Exception e) 
                {
                }
                
                if(transcription == null || !transcription.isValid())
                {
                    notParsable.add(mimeType + "  np  " + filePath);
                    s.nNotParsable++;
                    continue;
                }
                
                // Writes to the `new_` tables, not the live ones. A null result means the write
                // failed and was rolled back, or the rollback itself failed.
                Stats fileStats = ingest(transcription, false);
                
                if(fileStats != null)
                {
                    // nEmpty is set only when the transcription has no tiers. Such a file writes
                    // nothing and adds no tier or annotation counts.
                    if(fileStats.nEmpty > 0)
                    {
                        s.nEmpty++;
                        emptyTranscriptions.add(mimeType + "  em  " + filePath);
                    }
                    else
                    {
                        s.nTiers += fileStats.nTiers;
                        s.nAnnotations += fileStats.nAnnotations;
                        s.annotationsSize += fileStats.annotationsSize;
                    }
                }
                else
                {
                    dbProblem.add(mimeType + "  db  " + filePath);
                    System.out.println("Database problem with: " + filePath);
                    s.nDBProblems++;
                }
                
            }
        }
        System.out.println();
        return s;
    }
    
    /**
     * The returned ResultSet stays tied to its Statement, which is not closed here because closing
     * it would close the result set. The caller owns both.
     */
    public ResultSet executeSQLQuery(String sqlQuery) throws Exception
    {
        Statement st = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
        
        ResultSet rs = st.executeQuery(sqlQuery);
        return rs;
    }
    
    /**
     * The statement is prepared on the shared connection, and the caller must close it.
     */
    public PreparedStatement getPreparedStatement(String prepStatement) throws Exception
    {
        PreparedStatement st = con.prepareStatement(prepStatement);
        
        return st;
    }
    
    /**
     * Parses one node's file and writes it straight into the live tables with the live counter
     * row. This requires the three-argument constructor so the shared inserts target
     * `search.tiers` and `search.annotations`. Parse exceptions propagate as they are, and a
     * missing file, an invalid transcription or a rolled-back write each becomes an Exception
     * naming the node and path.
     */
    public void addNode(String nodeID) throws Exception
    {   
        String filePath = AnnexUtil.getFilePathFor(nodeID);
        File tF = new File(filePath);
        if(!tF.exists())
        {
            throw new Exception("File does not exist for nodeID: " + nodeID + " => " + filePath);
        }
        else
        {
            AnnexTranscription transcription = null;
            
            transcription = new AnnexTranscription(nodeID, tF);
            
            if(transcription == null || !transcription.isValid())
            {
                throw new Exception("Invalid transcription for nodeID: " + nodeID + " => " + filePath);
            }
            
            Stats fileStats = ingest(transcription, true);
            
            if(fileStats == null)
            {
                throw new Exception("Database problem for nodeID: " + nodeID + " => " + filePath);
            }
        }
        
    }
    
    /**
     * Deletes the node's annotations tier by tier, then its tiers, all in one transaction. On any
     * failure it rolls back and rethrows. The counter in prog_data is not lowered, so the removed
     * ids are never handed out again.
     */
    public void removeNode(String nodeID) throws Exception
    {
        con.setAutoCommit(false);
        Statement st = con.createStatement();
        try
        {
            // separate statement so the deletes below do not close this result set
            PreparedStatement selectTiers = con.prepareStatement("SELECT tier_id FROM search.tiers WHERE node_id = ?");
            selectTiers.setString(1, nodeID);
            ResultSet rs = selectTiers.executeQuery();
            while(rs.next())
            {
                int tierID = rs.getInt(1);
                st.executeUpdate("DELETE FROM search.annotations WHERE ann_tier_id = " + tierID);
            }
            PreparedStatement deleteTiers = con.prepareStatement("DELETE FROM search.tiers WHERE node_id = ?");
            deleteTiers.setString(1, nodeID);
            deleteTiers.executeUpdate();
            selectTiers.close();
            deleteTiers.close();
            con.commit();
        }
        catch (Exception e) 
        {
            try{ con.rollback(); } catch (Exception e2) { } 
            throw e;
        }
        finally
        {
            // Left off, every later query on this connection would keep its locks in an open
            // transaction and block the ingester's table swap.
            try { con.setAutoCommit(true); } catch (Exception e) {}
            try { st.close(); } catch (Exception e) {}
        }
    }
    
    // if live == true then the nodes are added to the production db directly
    // if live == false only the temp tables are generated.
    private Stats ingest(AnnexTranscription t, boolean live)
    {
        
        Stats s = new Stats();
        
        HashMap tierMapping = new HashMap();
        HashMap annMapping = new HashMap();
        boolean oldAutoCommit = false;
        ResultSet rs = null;
        int nTiers = t.getTiers().size();
        // A transcription with no tiers returns before touching the database, so the counter does
        // not move.
        if(nTiers == 0)
        {
            s.nEmpty++;
            return s;
        }
        try
        {
            String prog_table = "search.new_prog_data";
            if(live)
            {
                prog_table = "search.prog_data";
            }
            
            // The previous autocommit mode is saved so that both the commit path and the rollback
            // path can restore it.
            oldAutoCommit = con.getAutoCommit();
            con.setAutoCommit(false);
            Statement st = con.createStatement();
            // Expects the 'indices' row to exist. If it is missing, `getInt` throws and the method
            // takes the rollback path and returns null.
            rs = st.executeQuery("SELECT * FROM " + prog_table + " WHERE label = 'indices'");
            rs.next();
            int tier_index = rs.getInt(TIER_ID);
            int ann_index = rs.getInt(ANN_ID);           
            
            s.nTiers = nTiers;
            for(int i=0; i<nTiers; i++)
            {
                AnnexTier tier = (AnnexTier)t.getTiers().get(i);
                // Example: with the counter at tier 10 and annotation 100, two tiers holding 3 and
                // 2 annotations map to tiers 10 and 11 and annotations 100 to 104.
                tierMapping.put(tier, tier_index++);
                int nAnnotations = tier.annotations.size();
                s.nAnnotations += nAnnotations;
                
                for(int position=0; position<nAnnotations; position++)
                {
                    AnnexAnnotation ann = (AnnexAnnotation)tier.annotations.get(position);
                    annMapping.put(ann, ann_index++);
                    // The cast assumes each annotation value is a String. Any other type throws
                    // and leads to the rollback below.
                    s.annotationsSize += ((String)ann.value).length();
                }
                
            }

            // Nothing has been written since the first read, so this restores the same base
            // values. The ids inserted below then equal those stored in the mappings, because both
            // passes walk tiers and annotations in the same order.
            rs = st.executeQuery("SELECT * FROM " + prog_table + " WHERE label = 'indices'");
            rs.next();
            tier_index = rs.getInt(TIER_ID);
            ann_index = rs.getInt(ANN_ID);
            
            for(int i=0; i<nTiers; i++)
            {
                AnnexTier tier = (AnnexTier)t.getTiers().get(i);
                
                // -1 marks a tier with no parent; the annotation loop below uses the same value for
                // an annotation with no reference.
                int parentTierID = -1;
                if(tier.parentTier != null)
                {
                    // If the parent tier is not one of this transcription's tiers, the lookup
                    // yields null, the unboxing throws, and the whole transcription is rolled
                    // back.
                    parentTierID = (Integer)tierMapping.get(tier.parentTier);
                }
                
                int nAnnotations = tier.annotations.size();

                stTier.setInt(1, tier_index);
                stTier.setString(2, tier.name);
                stTier.setString(3, tier.type);
                stTier.setString(4, tier.defaultLocale);
                stTier.setString(5, tier.participant);
                stTier.setInt(6, nAnnotations);
                stTier.setInt(7, parentTierID);
                // Every tier row carries the transcription type and node id. `removeNode` finds a
                // node's tiers through that node id.
                stTier.setInt(8, t.getType());
                stTier.setString(9, t.getNodeId());
                stTier.executeUpdate();
                
                for(int position=0; position<nAnnotations; position++)
                {
                    AnnexAnnotation ann = (AnnexAnnotation)tier.annotations.get(position);
                    
                    int referredAnnotationID = -1;
                    if(ann.refAnnotation != null)
                    {
                        // A reference outside this transcription gives null here too, which ends
                        // in the same rollback.
                        referredAnnotationID = (Integer)annMapping.get(ann.refAnnotation);
                    }
                    stAnnotation.setInt(1, ann_index++);
                    stAnnotation.setString(2, (String)ann.value);
                    stAnnotation.setInt(3, position);
                    stAnnotation.setLong(4, ann.beginTime);
                    stAnnotation.setLong(5, ann.endTime);
                    stAnnotation.setInt(6, referredAnnotationID);
                    stAnnotation.setBoolean(7, ann.isTimeAligned);
                    // Links the annotation to its tier through the current tier_index. That is why
                    // tier_index is incremented only after this inner loop.
                    stAnnotation.setInt(8, tier_index);
                    stAnnotation.executeUpdate();
                }
                tier_index++;
            }

            // Stores the next free ids. In the example above the counter becomes tier 12 and
            // annotation 105, so the next transcription starts there.
            st.executeUpdate("UPDATE " + prog_table + " SET " +
                                "tier_id = " + tier_index + ", " +
                                "ann_id = " + ann_index + " " +
                                "WHERE label = 'indices'");
            st.close();

            
            // Tier rows, annotation rows and the counter become visible together. A later failure
            // in another transcription cannot undo this one.
            con.commit();
            con.setAutoCommit(oldAutoCommit);
        }
        catch (Exception e) 
        {
            e.printStackTrace();
            // The rollback removes this transcription's rows and keeps the counter unchanged. If
            // the rollback itself throws, missedRollbacks rises, and the bulk ingest then refuses
            // to swap tables.
            try
            {
                rollbacks++;
                con.rollback();
                con.setAutoCommit(oldAutoCommit);
            }
            catch (Exception e2) 
            {
                missedRollbacks++;
                mentionRollbackProblem();
                e2.printStackTrace();
            }
            
            return null;
        }
        
        return s;
    }
    
    private void mentionRollbackProblem()
    {
        System.out.println("ROLLBACK PROBLEM");
    }
    
    private void printStats(Stats s, String dataType)
    {
        // With no annotations the float division yields NaN instead of throwing, and NaN is
        // printed as the average.
        float avLength = (float)s.annotationsSize/s.nAnnotations;

        // Derived rather than counted. For example, 10 existing files with 1 permission denied, 2
        // empty, 1 not parsable and 0 database problems give 6 ingested. Missing files are already
        // outside nExist.
        int ingested = s.nExist - s.nPermissionDenied - s.nEmpty - s.nNotParsable - s.nDBProblems;
        
        System.out.println("Statistics for " + dataType + " files:\n");
        System.out.printf("#files: %d    existing: %d   ingested: %d\n", 
            s.nFiles, s.nExist, ingested);
        System.out.printf("#permission denied: %d    empty: %d    not parsable: %d    database problem: %5d\n", 
                s.nPermissionDenied, s.nEmpty, s.nNotParsable, s.nDBProblems);
        System.out.printf("#tiers: %d    #annotations: %d    Average annotation length: %.2f\n", s.nTiers, s.nAnnotations, avLength);
        System.out.println("\n");
    }
    
    /**
     * Doubles each single quote for use inside a SQL string literal; for example, it's becomes
     * it''s. A null input is returned as null.
     */
    private String escape(String s)
    {
        if(s == null)
        {
            return s;
        }
        
        return s.replaceAll("'", "''");
    }
    
    /**
     * Returns a millisecond wall-clock timestamp to pass to `stop_stopwatch`.
     */
    private long start_stopwatch()
    {
        return System.currentTimeMillis();
    }
    
    /**
     * Splits the elapsed milliseconds into hours, minutes, seconds and a millisecond remainder.
     * For example, 3723456 ms gives 1 h, leaving 123456; then 2 min, leaving 3456; then 3 s and
     * 456 ms, printed as 01:02:03.456.
     */
    private void stop_stopwatch(long start)
    {
        long stop = System.currentTimeMillis();
        long diff = stop - start;
                
        long hours = diff/(3600*1000);
        diff = diff - hours*3600*1000;
        
        long minutes = diff/(60000);
        diff = diff - minutes*60000;
        
        long seconds = diff/1000;
        diff = diff - 1000*seconds;
        
        System.out.printf("duration: %02d:%02d:%02d.%03d\n\n", hours, minutes, seconds, diff);
    }
    
    private static void usage()
    {
        System.out.println("\nUsage:");
        System.out.println("java -jar SearchDBIngester.jar corpusdb-server:port user password searchdb-server:port user password\n");
        System.out.println("Sample Usage:");
        System.out.println("java -jar SearchDBIngester.jar corpusdb.example:5432 webuser xxxx localhost:5432 searchuser yyyy");
    }
    
    /**
     * Takes six arguments: corpus database host:port, user and password, then search database
     * host:port, user and password. It builds PostgreSQL URLs for the corpusstructure and annex
     * databases and runs the bulk ingest. With fewer than six arguments, it prints usage and exits
     * with status 0.
     */
    public static void main(String[] args)
    {
        if (args.length < 6) 
        {
            usage();
            System.exit(0);
        }
      
        String corpusDbUrl = "jdbc:postgresql://" + args[0] + "/corpusstructure";
        String corpusDbUser = args[1];
        String corpusDbPassword = args[2];
        String dbUrl = "jdbc:postgresql://" + args[3] + "/annex";
        String dbUser = args[4];
        String dbPassword = args[5];
       
        // Stored in AnnexUtil's static fields before the ingest starts, ahead of any corpus
        // structure lookup made during processing.
        AnnexUtil.corpusDbURL = corpusDbUrl;
        AnnexUtil.corpusDbUser = corpusDbUser;
        AnnexUtil.corpusDbPassword = corpusDbPassword;

        try
        {
            // Uses the constructor that prepares no statements, because the bulk ingest prepares
            // its own for the `new_` tables.
            SearchCorpusDB con = new SearchCorpusDB(dbUrl, dbUser, dbPassword, false);
            con.ingest();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            usage();
        }    
    }
}
