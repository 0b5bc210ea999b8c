/*
 * Tests WSDBI against the ws.annexws table of the test database, under the user id UID, whose rows
 * are deleted before each test so no test depends on another. Items come from item(), with a fixed
 * added time and a comment derived from the handle. They are stored with addItem and read back
 * through loadWSItem, loadWS and containsUrid. Rows under "someone else" show that each call keeps
 * to its own uid. One test holds a table lock from a separate connection to show that a call waits
 * rather than fails. Another sets AnnexUtil.workspaceDbURL to null to show that every call then
 * does nothing.
 */
package mpi.annex.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

import mpi.annex.TestDB;
import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;

import org.junit.Before;
import org.junit.Test;

/**
 * The workspace table ws.annexws of the test database, as the test settings name it.
 */
public class WSDBITest {
	/**
	 * Only this uid is cleared before each test; tests that write under "someone else" delete
	 * those rows themselves.
	 */
	private static final String UID = "wsdbi-test";
	// handles of the test corpus' nodes MPI3#, MPI4#, MPI5# and MPI8#
	private static final String H3 = "1839/00-0000-0000-0000-0000-3", H4 = "1839/00-0000-0000-0000-0000-4",
			H5 = "1839/00-0000-0000-0000-0000-5", H8 = "1839/00-0000-0000-0000-0000-8";
	/**
	 * Relative to the working directory, so the tests must run from the project root.
	 */
	private static final File EAF = new File("src/test/resources/samples/sample.eaf");

	@Before
	public void emptyWorkspace() {
		// A fresh WSDBI per call: the tests keep no state in the object, only in the table.
		new WSDBI().deleteWS(UID);
	}

	/**
	 * added is in milliseconds; 1000000000000L is used wherever the value itself doesn't matter.
	 */
	private static AnnexWSItem item(String urid, long added) {
		AnnexWSItem item = new AnnexWSItem(urid);
		item.setAddedInMillis(added);
		item.setComment("comment of " + urid);
		return item;
	}

	private static ArrayList urids(AnnexWorkspace ws) {
		ArrayList urids = new ArrayList();
		for (int i = 0; i < ws.getWSItems().size(); i++) {
			urids.add(((AnnexWSItem) ws.getWSItems().get(i)).getURID());
		}
		return urids;
	}

	@Test
	public void addedItemLoadsBack() throws Exception {
		AnnexWSItem item = item(H3, 1000000000000L);
		item.setType(2);
		item.setNotes("notes");
		item.setFile(EAF);
		item.setLastModifiedInMillis(1000000005000L);
		item.setAnnexTranscription(new AnnexTranscription("MPI3#", EAF));
		new WSDBI().addItem(item, UID);

		AnnexWSItem loaded = new WSDBI().loadWSItem(UID, H3);
		assertEquals(H3, loaded.getURID());
		assertEquals(2, loaded.getType());
		assertEquals("comment of " + H3, loaded.getComment());
		assertEquals("notes", loaded.getNotes());
		assertEquals(EAF, loaded.getFile());
		// The added and modified times come back to the exact millisecond.
		assertEquals(1000000000000L, loaded.getAdded().getTimeInMillis());
		assertEquals(1000000005000L, loaded.getLastModified().getTimeInMillis());
		assertEquals("MPI3#", loaded.getAnnexTranscription().getNodeId());
		// The transcription is rebuilt for MPI3# with the four tiers that sample.eaf holds.
		assertEquals(4, loaded.getAnnexTranscription().getTiers().size());
		// Another uid sees nothing of UID's rows, and the lookup gives null rather than throwing.
		assertNull(new WSDBI().loadWSItem("someone else", H3));
	}

	@Test
	public void containsUrid() {
		new WSDBI().addItem(item(H3, 1000000000000L), UID);
		assertTrue(new WSDBI().containsUrid(UID, H3));
		assertFalse(new WSDBI().containsUrid(UID, H4));
		assertFalse(new WSDBI().containsUrid("someone else", H3));
	}

	@Test
	public void updateItemChangesOnlyAStoredItem() {
		new WSDBI().addItem(item(H3, 1000000000000L), UID);
		AnnexWSItem item = new WSDBI().loadWSItem(UID, H3);
		item.setComment("changed");
		item.setType(3);
		new WSDBI().updateItem(item, UID);
		AnnexWSItem loaded = new WSDBI().loadWSItem(UID, H3);
		assertEquals("changed", loaded.getComment());
		assertEquals(3, loaded.getType());

		// H4 was never added, so updating it must not insert a row.
		new WSDBI().updateItem(item(H4, 1000000000000L), UID);
		assertFalse(new WSDBI().containsUrid(UID, H4));
	}

	/** In creation order; saveWS stores each. */
	@Test
	public void loadWSInCreationOrderAndSaveWS() {
		WSDBI db = new WSDBI();
		// Stored in the order H5, H3, H8 with added times 2000, 1000 and 3000 past the base;
		// loadWS must return them as H3, H5, H8.
		db.addItem(item(H5, 1000000002000L), UID);
		db.addItem(item(H3, 1000000001000L), UID);
		db.addItem(item(H8, 1000000003000L), UID);
		AnnexWorkspace ws = db.loadWS(UID);
		assertEquals("[" + H3 + ", " + H5 + ", " + H8 + "]", urids(ws).toString());

		((AnnexWSItem) ws.getWSItems().get(0)).setNotes("saved");
		((AnnexWSItem) ws.getWSItems().get(2)).setNotes("saved too");
		// The changed notes sit on items 0 and 2, which are H3 and H8, and saveWS stores both.
		db.saveWS(ws, UID);
		assertEquals("saved", db.loadWSItem(UID, H3).getNotes());
		assertEquals("saved too", db.loadWSItem(UID, H8).getNotes());
	}

	@Test
	public void deleteWSItemAndDeleteWS() {
		WSDBI db = new WSDBI();
		db.addItem(item(H3, 1000000000000L), UID);
		db.addItem(item(H4, 1000000000000L), UID);
		// The same handle under another uid must survive both deleteWSItem and deleteWS for UID.
		db.addItem(item(H3, 1000000000000L), "someone else");
		db.deleteWSItem(UID, H3);
		assertEquals("[" + H4 + "]", urids(db.loadWS(UID)).toString());
		db.deleteWS(UID);
		assertEquals(0, db.loadWS(UID).getWSItems().size());
		assertTrue(db.containsUrid("someone else", H3));
		// The @Before method clears only UID, so this test removes its other user's row itself.
		db.deleteWS("someone else");
	}

	/** A call that comes while another holds the workspace waits for it, then runs. */
	@Test(timeout = 30000)
	public void callWaitsForAnotherCall() throws Exception {
		new WSDBI().addItem(item(H3, 1000000000000L), UID);
		final WSDBI db = new WSDBI();
		// Written by the threads and read only after join, so each slot shows whether that call
		// found the row.
		final boolean[] found = new boolean[2];
		Thread first = new Thread() {
			public void run() {
				found[0] = db.containsUrid(UID, H3);
			}
		};
		Thread second = new Thread() {
			public void run() {
				found[1] = db.containsUrid(UID, H3);
			}
		};
		// Daemon threads, so a call still blocked after its join timeout can't keep the JVM alive.
		first.setDaemon(true);
		second.setDaemon(true);
		// the first call waits on the locked table, the second on the first
		Connection con = TestDB.connect("annex");
		// With autocommit off, LOCK TABLE holds its exclusive lock until rollback; in autocommit
		// mode it would be released at the end of that one statement.
		con.setAutoCommit(false);
		con.createStatement().execute("LOCK TABLE ws.annexws");
		first.start();
		ResultSet rs;
		// Polls until pg_locks shows a lock request that has not been granted, meaning the first
		// call is blocked on the table.
		do {
			Thread.sleep(50);
			rs = con.createStatement().executeQuery("SELECT count(*) FROM pg_locks WHERE NOT granted");
			rs.next();
		} while (rs.getInt(1) == 0);
		second.start();
		// TIMED_WAITING is a timed wait, such as sleep or wait with a timeout, not a block on the
		// database lock; the second call is held back until the first finishes.
		while (second.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(50);
		}
		// Rolling back releases the table lock; the first call runs, then the second.
		con.rollback();
		con.close();
		// Bounded joins under the 30-second test timeout; a call that never returns leaves its
		// slot false.
		first.join(10000);
		second.join(10000);
		assertTrue(found[0]);
		assertTrue(found[1]);
	}

	@Test
	public void dropTableAndCreateTable() throws Exception {
		Connection con = TestDB.connect("annex");
		String exists = "SELECT count(*) FROM information_schema.tables WHERE table_schema = 'ws' AND table_name = 'annexws'";
		// Dropping is checked through information_schema, as is the count after createTable.
		new WSDBI().dropTable();
		ResultSet rs = con.createStatement().executeQuery(exists);
		rs.next();
		assertEquals(0, rs.getInt(1));
		new WSDBI().createTable();
		rs = con.createStatement().executeQuery(exists);
		rs.next();
		assertEquals(1, rs.getInt(1));
		con.close();
		// The recreated table accepts and finds items, and later tests rely on it existing.
		new WSDBI().addItem(item(H3, 1000000000000L), UID);
		assertTrue(new WSDBI().containsUrid(UID, H3));
	}

	@Test
	public void withoutWorkspaceEveryCallDoesNothing() {
		new WSDBI().addItem(item(H3, 1000000000000L), UID);
		// workspaceDbURL is a static shared by every WSDBI; finally restores it so other tests
		// reach the database again.
		String url = AnnexUtil.workspaceDbURL;
		AnnexUtil.workspaceDbURL = null;
		try {
			WSDBI db = new WSDBI();
			db.addItem(item(H4, 1000000000000L), UID);
			db.updateItem(item(H3, 1000000000000L), UID);
			db.deleteWSItem(UID, H3);
			db.deleteWS(UID);
			db.dropTable();
			db.createTable();
			assertNull(db.loadWSItem(UID, H3));
			assertFalse(db.containsUrid(UID, H3));
			assertEquals(0, db.loadWS(UID).getWSItems().size());
		} finally {
			AnnexUtil.workspaceDbURL = url;
		}
		// With the URL back, the row added before is unchanged: the update, deletes and drop made
		// while it was null never reached the table.
		AnnexWorkspace ws = new WSDBI().loadWS(UID);
		assertEquals("[" + H3 + "]", urids(ws).toString());
		assertEquals("comment of " + H3, ((AnnexWSItem) ws.getWSItems().get(0)).getComment());
	}
}
