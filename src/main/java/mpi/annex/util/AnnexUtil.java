package mpi.annex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import mpi.annex.search.SearchClient;
import mpi.corpusstructure.CorpusStructureDB;

import org.apache.log4j.Logger;

/**
 * The settings of the application (annex.properties on the class path, or -D options) and the look-ups in the
 * corpus structure database that the servlets and the ingester share. An empty workspace or syntax
 * viewer URL stays null, which turns those parts off.
 */
public class AnnexUtil {
	private static Logger logger = Logger.getLogger("ANNEX.AnnexUtil");

	public static int debugLevel = 1;
	public static String corpusDbURL;
	public static String corpusDbUser;
	public static String corpusDbPassword;
	public static String workspaceDbURL;

	private static Properties settings = new Properties();
	private static CorpusStructureDB corpusStructureDB;
	private static SearchClient searchClient;

	static {
		try {
			InputStream in = AnnexUtil.class.getResourceAsStream("/annex.properties");
			settings.load(in);
			in.close();
		} catch (Exception e) {
			logger.error("No settings: " + e);
		}
		corpusDbURL = getSetting("corpusDbURL");
		corpusDbUser = getSetting("corpusDbUser");
		corpusDbPassword = getSetting("corpusDbPassword");
		workspaceDbURL = getSetting("workspaceDbURL");
	}

	/** A setting given to the Java program with -Dname=value wins over the file. */
	private static String getSetting(String name) {
		String value = System.getProperty(name, settings.getProperty(name));
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return value.trim();
	}

	public static String getWorkspaceDbURL() {
		return workspaceDbURL;
	}

	public static String getWorkspaceDbUser() {
		return getSetting("workspaceDbUser");
	}

	public static String getWorkspaceDbPassword() {
		return getSetting("workspaceDbPassword");
	}

	public static String getSyntaxViewerURL() {
		return getSetting("syntaxViewerURL");
	}

	/**
	 * The one client on the search index that all searches share.
	 */
	public static synchronized SearchClient getSearchClient() throws Exception {
		if (searchClient == null) {
			searchClient = new SearchClient(getSetting("searchDbURL"), getSetting("searchDbUser"), getSetting("searchDbPassword"));
		}
		return searchClient;
	}

	/**
	 * Opened on demand with the corpusDb fields, so that the ingester can set them first.
	 */
	public static synchronized CorpusStructureDB getCorpusStructureDB() {
		if (corpusStructureDB == null) {
			try {
				corpusStructureDB = new CorpusStructureDB(corpusDbURL, corpusDbUser, corpusDbPassword);
			} catch (Exception e) {
				throw new RuntimeException("No corpus structure database at " + corpusDbURL, e);
			}
		}
		return corpusStructureDB;
	}

	public static synchronized void closeCorpusStructureDBImpl() {
		if (corpusStructureDB != null) {
			corpusStructureDB.close();
			corpusStructureDB = null;
		}
	}

	/**
	 * Whether a file that a request names by its path (the viewer's file= and typfile=) lies inside
	 * the folder of the setting fileFolder. Without that setting no such file may be opened.
	 */
	public static boolean isInFileFolder(String path) {
		String folder = getSetting("fileFolder");
		if (folder == null) {
			return false;
		}
		try {
			return new File(path).getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public static String getFilePathFor(String nodeId) {
		return getCorpusStructureDB().getNode(nodeId).getFilePath();
	}

	public static String getNameFor(String nodeId) {
		return getCorpusStructureDB().getNode(nodeId).getName();
	}

	/**
	 * @param user a user name, or "everybody" for public access
	 */
	public static boolean hasAccessTo(String user, String nodeId) {
		return getCorpusStructureDB().hasAccess(user, nodeId);
	}

	/**
	 * The TIGER-XML resources that lie beside the transcription, under the same parent node.
	 */
	public static ArrayList getPossibleTigers(String nodeId) {
		CorpusStructureDB csdb = getCorpusStructureDB();
		ArrayList result = new ArrayList();
		String[] parents = csdb.getParentNodes(nodeId);
		if (parents.length == 0) {
			return result;
		}
		String[] tigers = csdb.getDescendants(parents[0], 8, "text/x-tiger+xml");
		for (int i = 0; i < tigers.length; i++) {
			if (parents[0].equals(csdb.getParentNodes(tigers[i])[0])) {
				result.add(tigers[i]);
			}
		}
		return result;
	}
}
