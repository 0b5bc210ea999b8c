/*
 * Stores and retrieves a user's workspace items in a PostgreSQL table, one row per item keyed by
 * user id and urid, with each item's transcription held as a Java-serialized byte array. The
 * connection and the busy flag are static, so all instances share one connection and queue on one
 * flag. Each item method takes the flag through waitUntilFree, opens the connection if needed,
 * runs its prepared statement, closes the connection again and clears the flag. A null workspace
 * URL turns every item method into a no-op or an empty result. Both loaders map rows through
 * RSToWSItem, and saveWS is built on updateItem.
 */
package mpi.annex.workspace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;
import mpi.util.DBConnection;

import org.apache.log4j.Logger;

/*
 * A PostgreSQL implementation of a basic database interface for storing and retrieving Workspace items.
 */

public class WSDBI {
	
	private static Logger logger = Logger.getLogger("ANNEX.WSDBI");
	
	/**
	 * Shared by every instance and set back to null by each close(); open() builds a fresh one
	 * through DBConnection whenever it finds it null.
	 */
	private static Connection con = null;
	private static DBConnection dbcon = null;
	
	// Database details. These should be values set at startup.	
	private String url = "";
	/**
	 * Read in the constructor only when a URL is configured, and reused by every later open().
	 */
	private String db_username = "";	
	private String db_password = "";
	private String pg_database = "annex";	
	/**
	 * Schema and table names are concatenated straight into every SQL string, so all statements
	 * here target schema.table.
	 */
	private String pg_schema = "ws";
	private String pg_table = "annexws";
	
	/**
	 * Static flag shared by all instances. The constructor and every method that uses the
	 * connection take it through waitUntilFree and clear it again on all paths, including when
	 * open() fails.
	 */
	private static volatile boolean busy = false;
	
	/**
	 * Reads the workspace URL and, when one is set, the credentials, then opens the shared
	 * connection unless one is already open. The flag is taken only when the URL is non-null, so
	 * with no URL there is nothing to release. A failure is logged and leaves con null, so the
	 * next open() tries again from scratch.
	 */
	public WSDBI() {
		url = AnnexUtil.getWorkspaceDbURL();
		// Fetch connexion details, if available. If not, assume no Workspace storage is needed.		
		if (url != null) {
			logger.info("Setting up connexion.");
			waitUntilFree();
			try {				
				db_username = AnnexUtil.getWorkspaceDbUser();
				db_password = AnnexUtil.getWorkspaceDbPassword();
				// A shared connexion that is still open is kept for the next call to reuse.
				if (con == null) {
					dbcon = new DBConnection(url, db_username, db_password, "");
					con = dbcon.getConnection();
				}
				logger.info("New WSDBI.");			
			} catch (Exception ex) {
				if (ex.getMessage() != null) {
					logger.error(ex.getMessage());
				} else {
					ex.printStackTrace();
				}			
				logger.error("No WSDB available.");
				con = null;
			}
			busy = false;
		}
	}
	
	/**
	 * Returns the shared connection as it stands: null after any item method has run close(), or
	 * if opening failed.
	 */
	public Connection getConnection() {
		return con;
	}
	
	/**
	 * Reuses the shared connection when present, otherwise builds a new one from the credentials
	 * the constructor read. Returns true only when a non-null connection results; a null URL or
	 * any exception gives false, with the exception logged. It does not take the busy flag itself,
	 * so callers take it first.
	 */
	public boolean open() {
		if (url == null) {
			return false;
		}
		boolean opened = false;
		try {
			if (con == null) {
				dbcon = new DBConnection(url, db_username, db_password, "");
				con = dbcon.getConnection();
				logger.info("Opened WSDB connexion.");
			} else {
				logger.info("Connexion already open.");
			}
			if (con != null) opened = true;
		} catch (Exception ex) {
	    		if (ex.getMessage() != null) {
		    		logger.error(ex.getMessage());
	    		} else {
	    			ex.printStackTrace();
	    		}		    		
		    	logger.error("No WSDB available.");		    	
		    	opened = false;
	    	}
		return opened;
	}
	
	/**
	 * Closes and forgets the shared connection, so the next open() builds a new one; with a null
	 * URL or no open connection it does nothing.
	 */
	public void close() {
		if (url == null) {
			return;
		}
		try {        	
        	if (null != con) {
				con.close();
				con = null;
				logger.info("Closed WSDB connexion");
			}
        } catch (Exception e) {
        	logger.error("Error closing WSDB.");
        }
	}
	
	/**
	 * Drops the workspace table and with it every stored item. Runs under the busy flag and closes
	 * the connection afterwards; any SQL error is printed and swallowed.
	 */
	public void dropTable() {
		Statement stmt = null;
		
		// Documents
		String sql = "DROP TABLE " + pg_schema + "." + pg_table;
			
		waitUntilFree();
        try {        	
        	open();
        	stmt = con.createStatement();        	
            stmt.executeUpdate(sql);
            stmt.close();            
            logger.info("DROP TABLE executed.");
        } catch (Exception e) {
        	e.printStackTrace();                
        }
        
		close();
		busy = false;
		
	}
	
	/**
	 * Creates the table, an index on uid and grants to webuser, all inside one try block, so a
	 * failure at any step skips the steps after it and is only printed.
	 */
	public void createTable() {
		Statement stmt = null;
		
		// Documents
		String sql = "CREATE TABLE " + pg_schema + "." + pg_table + " (";
		// idx is an auto-numbered key that none of the item queries read; uid and urid together
		// identify an item.
		sql = sql + "idx        serial,";
		sql = sql + "uid        varchar(32),";
		// atrans holds the Java-serialized AnnexTranscription written by addItem and updateItem.
		sql = sql + "atrans     bytea,";
		sql = sql + "urid       char(29),";
		sql = sql + "wsidx      int,";
		sql = sql + "type       int,";
		sql = sql + "version    int,";		
		sql = sql + "dt_created timestamp,";
		sql = sql + "dt_lastmod timestamp,";
		sql = sql + "comment    text,";
		sql = sql + "notes      text,";
		sql = sql + "filename   text,";
		sql = sql + "scr_info   varchar(32)";
		sql = sql + ");";
	
		waitUntilFree();
        try {     
        	logger.info("CREATE TABLE started.");
        	open();
        	stmt = con.createStatement();  
        	          	
            stmt.executeUpdate(sql);
            stmt.close();
            
            // Statement for the index.
            sql = "CREATE INDEX i1 ON " + pg_schema + "." + pg_table + "(uid)"; 
            // The uid index serves every item query, all of which filter on uid.
            stmt = con.createStatement();
            stmt.executeUpdate(sql);
            stmt.close();
            
            // Grant rights to Schema
            sql = "GRANT ALL ON SCHEMA " + pg_schema + " to webuser";
            stmt = con.createStatement();
            stmt.executeUpdate(sql);
            stmt.close();
            
            // Grant rights to Table
            sql = "GRANT ALL ON TABLE " + pg_schema + "." + pg_table +  " to webuser";
            stmt = con.createStatement();
            stmt.executeUpdate(sql);
            stmt.close();
            
            logger.info("CREATE TABLE executed.");
            
        } catch (Exception e) {
            e.printStackTrace();                
        }
		close();	
		busy = false;
	}
	
	/*
	 * Purge all items from a User's Workspace.
	 */
	public void deleteWS(String uid) {
		// Removes every row for this user in one statement; a uid with no rows deletes nothing and
		// raises no error.
		if (url == null) {
			return;
		} else {					
			
			String sql;			
			
			sql = "DELETE FROM " + pg_schema + "." + pg_table + " WHERE uid = ?";						
			
			logger.info(sql);		
			
			waitUntilFree();
			try {		
				open();
				PreparedStatement stmt = con.prepareStatement(sql);
				stmt.setString(1, uid);					
				stmt.executeUpdate();
					
				stmt.close();		
			} catch (Exception e) {
				logger.error("deleteWS error");
				e.printStackTrace();                
			}				
			close();
			busy = false;
		}		
	}	
		
	/*
	 * Add an item to the Workspace.
	 */
	public void addItem(AnnexWSItem item, String uid) {
		// A null URL makes this a no-op, and a null item is rejected before the flag is taken, so
		// neither path has a flag to release.
		if (url == null) {
			return;
		} else {
			if (item == null) {
				logger.info("Not adding null item.");
				return;
			}					
			
			String fields = " (uid,atrans,urid,wsidx,type,version,dt_created,dt_lastmod,comment,notes,filename,scr_info) ";
			String values = " (?,?,?,?,?,?,?,?,?,?,?,?) ";
			String sql = "INSERT INTO " + pg_schema + "." + pg_table;
			sql += fields + " VALUES " + values; 
			
			logger.info(sql);
			
			// Fetch the Workspace item's values.
			String urid = item.getURID();			
			int type = item.getType();
			// Every insert stores version 0, wsidx 0 and an empty scr_info, whatever the item
			// holds.
			int version = 0;
			String comment = item.getComment();
			String notes = item.getNotes();
			Calendar dt_created = item.getAdded();
			Calendar dt_lastmod = item.getLastModified();
			File filename = item.getFile();			
			AnnexTranscription atrans;			
			atrans = item.getAnnexTranscription();
			
			// The flag is taken only after all item getters have run, so it is held just for the
			// database work.
			waitUntilFree();
			
			if (open()) {
				try {		
					// The AnnexTranscription BLOB object is now serialized to a byteArray to be inserted into the database.
					ByteArrayOutputStream bas = new ByteArrayOutputStream();
					ObjectOutputStream ob = new ObjectOutputStream(bas);
					ob.writeObject(atrans);
					ob.flush();
					ob.close();
					String filename_str = "";	
					// A missing file is stored as an empty string rather than NULL; RSToWSItem
					// later turns it back into a File with an empty path, not null.
					if (filename != null) filename_str = filename.getPath();	
					
					PreparedStatement stmt = con.prepareStatement(sql);						
					
					// Parameters follow the column order in fields, from 1 for uid through 12 for
					// scr_info.
					stmt.setString(1, uid);
					stmt.setBytes(2, bas.toByteArray());
					stmt.setString(3, urid);
					stmt.setInt(4, 0 /* wsidx */);
					stmt.setInt(5, type);
					stmt.setInt(6, version);
					// A null creation or modification Calendar throws here, inside the try, so no
					// row is inserted and the error is only printed.
					stmt.setTimestamp(7, new Timestamp(dt_created.getTimeInMillis()));
					stmt.setTimestamp(8, new Timestamp(dt_lastmod.getTimeInMillis()));
					stmt.setString(9, comment);
					stmt.setString(10, notes);
					stmt.setString(11, filename_str);
					stmt.setString(12, "");
					
					// Each call inserts a new row even if the same uid and urid pair is already
					// stored; containsUrid can be used to check beforehand.
					stmt.executeUpdate();
					
					stmt.close();				
					
				} catch (Exception e) {
					logger.error("addItem error");
					// TRY: catching the exception at this level to properly close() the database.
					e.printStackTrace();                
				}								
			} else {
				logger.error("Could not open DB.");
			}
						
			// close() runs whether or not open() succeeded, and the flag is released after it.
			close();
			busy = false;
		}
	}		
	
	/**
	 * Rewrites the row matching this uid and the item's urid with the item's current
	 * transcription, type, dates, comment, notes and file, leaving version, wsidx and scr_info as
	 * stored. If no row matches, the update changes nothing and no row is added. A null creation
	 * or modification date throws inside the try and is only printed.
	 */
	public void updateItem(AnnexWSItem item, String uid) {
		if (url == null) {
			return;
		} else {
			if (item == null) {
				logger.info("Not updating null item.");
				return;
			}					
			
			// Fetch the Workspace item's values.
			String urid = item.getURID();
			
			String sql = "UPDATE " + pg_schema + "." + pg_table + " SET ";     
			sql = sql + "atrans = ?";
			sql = sql + ",type = ?";
			sql = sql + ",dt_created = ?";
			sql = sql + ",dt_lastmod = ?";
			sql = sql + ",comment = ?";
			sql = sql + ",notes = ?";
			sql = sql + ",filename = ?";
			// Parameters 8 and 9 select the row; 1 to 7 carry the new values in the order they are
			// set below.
			sql = sql + " WHERE uid = ? AND urid = ?";		
			
			int type = item.getType();
			String comment = item.getComment();
			String notes = item.getNotes();
			Calendar dt_created = item.getAdded();
			Calendar dt_lastmod = item.getLastModified();
			File filename = item.getFile();			
			AnnexTranscription atrans;
			
			atrans = item.getAnnexTranscription();
			
			waitUntilFree();
			
			if (open()) {				
				try {					
					// The AnnexTranscription BLOB object is now serialized to a byteArray to be inserted into the database.
					ByteArrayOutputStream bas = new ByteArrayOutputStream();
					ObjectOutputStream ob = new ObjectOutputStream(bas);
					ob.writeObject(atrans);
					ob.flush();
					ob.close();
					String filename_str = "";	
					if (filename != null) filename_str = filename.getPath();
					
					PreparedStatement stmt = con.prepareStatement(sql);
							
					stmt.setBytes(1, bas.toByteArray());					
					stmt.setInt(2, type);
					stmt.setTimestamp(3, new Timestamp(dt_created.getTimeInMillis()));
					stmt.setTimestamp(4, new Timestamp(dt_lastmod.getTimeInMillis()));
					stmt.setString(5, comment);
					stmt.setString(6, notes);
					stmt.setString(7, filename_str);
					stmt.setString(8, uid);
					stmt.setString(9, urid);
					
					stmt.executeUpdate();
					
					stmt.close();					
										
				} catch (Exception e) {
					logger.error("updateItem error");
					// TRY: catching the exception at this level to properly close() the database.
					e.printStackTrace();                
				}							
				// Closed only when open() succeeded; the flag is released on both branches.
				close();
			} else {
				logger.error("Could not open DB.");
			}
						
			busy = false;
		}
	}		
	
	/* 
	 * 	Fill the given Workspace item from the current row of a Workspace table query.
	 */
	public void RSToWSItem(ResultSet rs, AnnexWSItem item) {
		try {
			item.setType(-1);
			InputStream is = rs.getBinaryStream("atrans");
			ObjectInputStream obj = new ObjectInputStream(is);
			item.setAnnexTranscription((AnnexTranscription)obj.readObject());
			item.setURID(rs.getString("urid"));
			// Node id is always cleared; the table has no column for it.
			item.setNodeID(null);
			item.setVersion(rs.getInt("version"));
			Timestamp dt_created = rs.getTimestamp("dt_created");
			Timestamp dt_lastmod = rs.getTimestamp("dt_lastmod");			
			item.setAddedInMillis(dt_created.getTime());
			item.setLastModifiedInMillis(dt_lastmod.getTime());
			item.setComment(rs.getString("comment"));
			item.setNotes(rs.getString("notes"));
			item.setFile(new File(rs.getString("filename")));
			item.setType(rs.getInt("type"));
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Writes each item back through updateItem, which takes and releases the flag and opens and
	 * closes the connection once per item, so other callers can run between items. Items with no
	 * stored row are not inserted. A null URL or null workspace does nothing.
	 */
	public void saveWS(AnnexWorkspace ws, String uid) {
		if (url == null) {
			return;
		} else {	
			if (ws == null) {
				return;
			}			
			// Save all the items.
			ArrayList items = ws.getWSItems();
			for (int i = 0; i < items.size(); i++) {
				AnnexWSItem item = (AnnexWSItem) items.get(i);
				updateItem(item, uid);
			}			
		}
	}
		
	/**
	 * Returns all rows for the user as a new workspace, oldest dt_created first. With a null URL
	 * the workspace comes back empty. After a failed open it is also empty, and after a query
	 * error it holds only the items read so far.
	 */
	public AnnexWorkspace loadWS(String uid) {
		String sql = "SELECT";
		sql = sql + " uid,atrans,urid,wsidx,type,version,dt_created,dt_lastmod,comment,notes, filename";
		sql = sql + " FROM " + pg_schema + "." + pg_table;
		sql = sql + " WHERE uid = ?";								
		sql = sql + " ORDER BY dt_created";
		
		logger.info(sql);
		AnnexWorkspace ws = new AnnexWorkspace(uid);				
		if (url == null) {
			return ws;
		} else {											
			
			waitUntilFree();
			
			if (open()) {
				try {					
					
					PreparedStatement stmt = con.prepareStatement(sql);					
					stmt.setString(1, uid);
					ResultSet rs = stmt.executeQuery();			
					
					if (rs != null) {						
						
						while (rs.next()) {
							String urid = rs.getString("urid");
							logger.info(urid);
							// The item is built from the urid read here and then filled by
							// RSToWSItem; it is added even when RSToWSItem fails and leaves its
							// type at -1.
							AnnexWSItem item = new AnnexWSItem(urid);							
							RSToWSItem(rs, item);
							ws.addWSItem(item);												
						}			
						
						rs.close();
					}
					stmt.close();
					
				} catch (Exception e) {
					logger.error("loadWS error");
					// TRY: catching the exception at this level to properly close() the database.
					e.printStackTrace();                
				}
	
				close();
			} else {
				logger.error("Could not open DB.");
			}
						
			busy = false;
		}	
		return ws;
	}
	
	/*
	 * Fetch a single AnnexWSItem as specified by its URID and User ID.
	 */
	public AnnexWSItem loadWSItem(String uid, String urid) {
		// Returns null with no URL, on any failure, or when no row matches; if several rows match
		// uid and urid, only the first one the query returns is used.
		if (url == null) {
			return null;
		} else {	
			String sql = "SELECT";
			sql = sql + " urid,atrans,wsidx,type,version,dt_created,dt_lastmod,comment,notes,filename,scr_info";
			sql = sql + " FROM " + pg_schema + "." + pg_table;
			sql = sql + " WHERE uid = ? AND urid=?";											
			
			logger.info(sql);	
			AnnexWSItem item = null;			
		
			waitUntilFree();
			
			if (open()) {
				try {			
						
					PreparedStatement stmt = con.prepareStatement(sql);						
					stmt.setString(1, uid);
					stmt.setString(2, urid);
					ResultSet rs = stmt.executeQuery();			
					
					if (rs != null) {
						
						if (rs.next()) {							
							item = new AnnexWSItem(urid);
							RSToWSItem(rs, item);									
						}			
						
						rs.close();
					}					
					stmt.close();
					
				} catch (Exception e) {
					logger.error("loadWSItem error");
					// TRY: catching the exception at this level to properly close() the database.
					e.printStackTrace();                
				}
	
				close();
			} else {
				logger.error("Could not open DB.");
			}
					
			busy = false;	
			
			return item;
		}
	}
	
	/*
	 * Fetch the URID for a given UID and URID pair to check whether it already exists.
	 */
	public boolean containsUrid(String uid, String urid) {
		// True only when a row for this uid and urid exists; any error or failed open yields
		// false. Only the first matching row is checked.
		if (url == null) {
			return false;
		} else {
			String sql = "SELECT";
			sql = sql + " urid ";
			sql = sql + "FROM " + pg_schema + "." + pg_table;
			sql = sql + " WHERE uid = ? AND urid=?";
			
			logger.info(sql);
			
			waitUntilFree();
			
			boolean contains = false;
			if (open()) {
				
				try {							
					PreparedStatement stmt = con.prepareStatement(sql);						
					stmt.setString(1, uid);
					stmt.setString(2, urid);
					ResultSet rs = stmt.executeQuery();			
					
					if (rs != null) {								
						if (rs.next()) {	
							String foundUrid = rs.getString("urid");
							// The WHERE clause already restricts urid, so this comparison just
							// confirms the value read back.
							if (urid.equals(foundUrid)) {
								contains = true;
							}						
						}			
						rs.close();
					}				
					
					stmt.close();				
					
				} catch (Exception e) {
					e.printStackTrace();                
				}
	
				close();				
			} else {
				logger.error("Could not open DB.");
			}
						
			busy = false;								
			
			return contains;
		}		
	}
	
	public void deleteWSItem(String uid, String urid) {
		// Deletes every row matching the uid and urid pair, which can be more than one since
		// addItem does not check for duplicates.
		if (url == null) {
			return;
		} else {					
			
			String sql;
			
			sql = "DELETE FROM " + pg_schema + "." + pg_table;
			sql = sql + " WHERE uid = ? AND urid=?";					
			
			logger.info(sql);				
			
			waitUntilFree();
			
			if (open()) {		
				try {		
														
				    PreparedStatement stmt = null;					
				    stmt = con.prepareStatement(sql);
				    stmt.setString(1, uid);
				    stmt.setString(2, urid);
				    stmt.executeUpdate();					
					
					stmt.close();					
										
				} catch (Exception e) {
					// TRY: catching the exception at this level to properly close() the database.
					e.printStackTrace();                
				}
				
				close();
				
			} else {
				logger.error("Could not open DB.");
			}
						
			busy = false;							
		}				
	}	
	
	// Synchronized, so that one caller at a time, of any instance, sees the flag clear and sets it.
	private static synchronized void waitUntilFree() {
		// Polls once a second until the flag clears, then sets it for the caller; wait() rather
		// than sleep() lets the other callers poll meanwhile.
		while (busy) {
			try { WSDBI.class.wait(1000); } catch (Exception e) {}
			logger.info("waitUntilFree()");
		}
		setLock(true);
	}
	
	/**
	 * Only called with true, from waitUntilFree; every release writes busy = false directly.
	 */
	private static void setLock(boolean b) {
		busy = b;
	}
}
