package mpi.annex.search;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * A class to enable searching Document annotation data.
 * Instances of this class can return preconfigured SearchQuery objects.
 * In addition they support the addition and removal of nodes.
 * An instance of SearchCorpusDB is used to access the database containing
 * indexing data. 
 */
 
public class SearchClient {
	private String url;
	private String usr;
	private String pwd;
	private SearchCorpusDB scdb;

	/**
	 * Create SearchCorpusDB object 
	 * 
	 * @param url the url of the database, e.g.
     * "jdbc:odbc:WordNet;shutdown=true" for a msaccess database
     * "jdbc:hsqldb:/absolute/path/to/dbname for a file based hsqldb", 
     * "jdbc:hsqldb:hsql://hostname:port for a remote hsqldb
     * , "jdbc:mysql://hostname:port/dbname for a mysql database.
	 * @param usr username for database, eg. guest, sa
	 * @param pwd password for database      
     */
	public SearchClient(String url, String usr, String pwd) throws Exception{
		this.url = url;
		// Null credentials fall back to fixed defaults. The resolved values are used both for the
		// index connection and for every query from createQuery.
		if(usr != null){
			this.usr = usr;
		}else{
			this.usr = "webuser";
		}
		if(pwd != null){
			this.pwd = pwd;
		}else{
			this.pwd = "YOUR_DB_PASSWORD";
		}
			
		scdb = new SearchCorpusDB(url, this.usr, this.pwd);

	}
    /**
     * Close the connection to the database
     */
    public void close(){
        scdb.close();
    }

    /**
     * Create a SearchQuery object     
     */
	public SearchQuery createQuery(){
		// Each query gets the connection settings, not the shared SearchCorpusDB instance.
		return new SearchQuery(url, usr, pwd);
	}

	/**
	 * Add a node to the database
	 * 
	 * @param n the node
	 */
	public synchronized void add(String n)throws Exception{
		scdb.addNode(n);
	}

	/**
	 * Remove a node from the database index
	 *
	 * @param n the node
	 */
	public synchronized void remove(String n)throws Exception{
		scdb.removeNode(n);
	}

	/**
	 * Replace nodes in the database index
	 *
	 * @param n the nodes
	 */
	public synchronized void update(String n) throws Exception{
		// The remove and the add run under the same instance lock, so no other add or remove on
		// this client can run between them. If remove throws, the add is skipped.
		remove(n);
		add(n);
	}

    /**
     * Execute an SQL query. This method is intended for clients
     * that have other statistical needs with regard to the 
     * search database. 
     *
     * @param query the SQL query.
     * @return the resulting ResultSet.
     */
    public ResultSet executeSQLQuery(String query)throws Exception{
		return scdb.executeSQLQuery(query);
    }
  
    public PreparedStatement getPreparedStatement(String statement) throws Exception{
		return scdb.getPreparedStatement(statement);
	}
}
