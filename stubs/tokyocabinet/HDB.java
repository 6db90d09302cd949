/*
 * Stand-in for the Tokyo Cabinet hash database binding (tokyocabinet.HDB). The binding is a native
 * library that no reachable registry serves, so this class keeps only the members that
 * TokyoCabinetTCH calls. It stores for real in the file given to open, handing the map and the
 * commit/rollback to H2's MVStore. The tuning calls are accepted and have no effect.
 */
package tokyocabinet;

import java.util.Iterator;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;

public class HDB {
	/** Error code set when open fails. */
	private static final int EOPEN = 1;

	private MVStore store;
	private MVMap<byte[], byte[]> map;
	private boolean inTransaction = false;
	private Iterator<byte[]> iterator;
	private String errmsg = "success";
	private int ecode = 0;

	public boolean tune(long bnum, int apow, int fpow, int opts) {
		return true;
	}

	public boolean optimize(long bnum, int apow, int fpow, int opts) {
		return true;
	}

	public boolean setxmsiz(long xmsiz) {
		return true;
	}

	public boolean setcache(int rcnum) {
		return true;
	}

	/**
	 * Opens or creates the database file. The mode is not checked: the file is always opened for
	 * reading and writing. On failure errmsg and ecode tell why.
	 */
	public boolean open(String path, int omode) {
		try {
			store = new MVStore.Builder().fileName(path).autoCommitDisabled().open();
			map = store.openMap("hdb");
			inTransaction = false;
			return true;
		} catch (RuntimeException e) {
			errmsg = String.valueOf(e.getMessage());
			ecode = EOPEN;
			return false;
		}
	}

	public String errmsg() {
		return errmsg;
	}

	public int ecode() {
		return ecode;
	}

	public boolean close() {
		store.close();
		return true;
	}

	public boolean put(byte[] key, byte[] value) {
		map.put(key, value);
		return commitUnlessInTransaction();
	}

	public byte[] get(byte[] key) {
		return map.get(key);
	}

	public boolean vanish() {
		map.clear();
		return commitUnlessInTransaction();
	}

	public boolean tranbegin() {
		inTransaction = true;
		return true;
	}

	public boolean trancommit() {
		inTransaction = false;
		store.commit();
		return true;
	}

	public boolean tranabort() {
		inTransaction = false;
		store.rollback();
		return true;
	}

	public boolean iterinit() {
		iterator = map.keyIterator(null);
		return true;
	}

	public byte[] iternext() {
		return iterator != null && iterator.hasNext() ? iterator.next() : null;
	}

	/**
	 * The next key as a string, in the platform charset that TokyoCabinetTCH writes keys in.
	 */
	public String iternext2() {
		byte[] key = iternext();
		return key == null ? null : new String(key);
	}

	private boolean commitUnlessInTransaction() {
		if (!inTransaction) {
			store.commit();
		}
		return true;
	}
}
