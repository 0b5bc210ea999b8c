package mpi.annex.view;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The key-values kept for a registered user, such as the last IP number and the last resource
 * viewed.
 */
public class UserData implements Serializable {
	private String userid;
	private LinkedHashMap kv = new LinkedHashMap();

	public UserData(String userid) {
		this.userid = userid;
	}

	public void addKV(String key, String value) {
		kv.put(key, value);
	}

	/** The key-values as key=value lines, the form in which they are stored. */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		java.util.Iterator it = kv.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			sb.append(key).append('=').append(kv.get(key)).append('\n');
		}
		return sb.toString();
	}
}
