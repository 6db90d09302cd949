/*
 * Memoizes computed results per argument, sharing one FutureTask among concurrent callers and
 * holding each finished value through a SoftReference with its creation time. A value is served
 * until it outlives a lifetime that depends on whether it is a normal result, a null or error
 * result, or an earlier good result reused after a failed computation; the garbage collector may
 * also clear it sooner. When an entry is found old, its value is stashed in backupMap and the next
 * computation passes it to the wrapped computation as the fallback, or else the caller's file
 * value. getCacheContent builds a snapshot for persistence.
 */
package com.mividor.adsvc.common.util.cache;

import com.mividor.adsvc.common.model.ComputedResult;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 *         param: A, the search parameter of the browsing result. V, the model
 *         of the browsing result
 */
public class RefreshedWeakMemoizer<A, V extends ComputedResult> extends
		DefaultComputable<A, V> {

	/*-------------------------------------------------------
	 * Member Variables
	 *---------------------------------------------------*/
	private final ConcurrentMap<A, Future<SoftReference<TimedV<V>>>> cache = new ConcurrentHashMap<A, Future<SoftReference<TimedV<V>>>>();

	/**
	 * Holds the value of an aged entry until the next computation for that argument reads it; that
	 * computation removes it only if it is still the same reference.
	 */
	private final ConcurrentMap<A, SoftReference<V>> backupMap = new ConcurrentHashMap<A, SoftReference<V>>();

	private final DefaultComputable<A, V> c;

	private long expireMillis = 5 * 60 * 1000;

	/**
	 * Field initializers run before the constructor, so this and the next default equal the
	 * initial 300000 ms, not the expiry passed in.
	 */
	private long expireMillis4Null = expireMillis;

	private long expireInMillisForExpiredReused = expireMillis;

	
	/*-------------------------------------------------------
	 * Inner Classes
	 *---------------------------------------------------*/
	private class TimedV<V extends ComputedResult> {
		private final V v;

		private long born = System.currentTimeMillis();
		
		private boolean isExpiredResult = false;

		public TimedV(V v) {
			this(v, false);
		}
		public TimedV(V v, boolean isReuseExpiredResult) {
			this.v = v;
			this.isExpiredResult = isReuseExpiredResult;
		}

		public boolean isOld() {
			long life = System.currentTimeMillis() - this.born;
			long maxLifeInUse;
			// With expireMillis 60000, expireMillis4Null 10000 and expireInMillisForExpiredReused
			// 30000, an error result ages out after 10 s, a reused backup after 30 s and a normal
			// result after 60 s.
			if (this.v == null || this.v.isError()) {
				maxLifeInUse = expireMillis4Null;
			} else maxLifeInUse = isExpiredResult ? 
					expireInMillisForExpiredReused : expireMillis;
			return (life > maxLifeInUse);
		}
	}

	/*-------------------------------------------------------
	 * Constructors
	 *---------------------------------------------------*/
	public RefreshedWeakMemoizer(DefaultComputable<A, V> c, long expireInMills) {
		// One lifetime serves all three kinds of result.
		this(c, expireInMills, expireInMills, expireInMills); 
	}

	public RefreshedWeakMemoizer(DefaultComputable<A, V> c, long expireInMills, 
				long expireInMillisForNull) {
		this(c, expireInMills, expireInMillisForNull, expireInMills); 
	}
	
	public RefreshedWeakMemoizer(DefaultComputable<A, V> c, long expireInMills, 
			long expireInMillisForNull, long expireInMillisForExpired) {
		this.c = c;
		// Each non-positive value keeps its 300000 ms default; (c, 60000, 0, 0) gives 60000 for
		// normal results but 300000 for null and reused ones.
		if (expireInMills > 0) {
			this.expireMillis = expireInMills;
		} 
		if (expireInMillisForNull > 0) {
			this.expireMillis4Null = expireInMillisForNull;
		}
		if (expireInMillisForExpired > 0) {
			this.expireInMillisForExpiredReused = expireInMillisForExpired; 
		}
	}
	
	/*-------------------------------------------------------
	 * Public Methods
	 *---------------------------------------------------*/
	
	@Override
	public V compute(final A arg, V backupFromFile)
			throws InterruptedException {
		// At most two passes; a pass that finds a cleared or old entry removes it and retries, and
		// if both passes do so the method returns null.
		for (int ii = 0; ii < 2; ii++) {
			Future<SoftReference<TimedV<V>>> f = cache.get(arg);
			if (f == null) {
				Callable<SoftReference<TimedV<V>>> eval = new Callable<SoftReference<TimedV<V>>>() {
					public SoftReference<TimedV<V>> call()
							throws InterruptedException {
						
						V backup = null;
						SoftReference<V> softBackupV = backupMap.get(arg);
						if (softBackupV != null)
							backup = softBackupV.get();
						
						// backupFromFile is used only when no soft backup is held or it has been
						// cleared.
						if (backup == null) {
							backup = backupFromFile;
						}
						
						// The wrapped computation receives the fallback and decides itself how to
						// use it.
						V v = c.compute(arg, backup);
						if (softBackupV != null) {
							backupMap.remove(arg, softBackupV);
						}

						// A null or error result is replaced by a good backup, marked as reused so
						// it gets the reused lifetime; an error backup is never reused this way.
						if ((v == null || v.isError()) && backup != null && !backup.isError()) {
							return new SoftReference<TimedV<V>>(new TimedV<V>(
									backup, true));
						}
						
						return new SoftReference<TimedV<V>>(new TimedV<V>(v));
					}
				};
				FutureTask<SoftReference<TimedV<V>>> ft = new FutureTask<SoftReference<TimedV<V>>>(
						eval);
				// putIfAbsent picks one thread to run the computation; the others wait on its
				// future.
				f = cache.putIfAbsent(arg, ft);
				if (f == null) {
					f = ft;
					ft.run();
				}
			}
			try {
				SoftReference<TimedV<V>> stv = f.get();
				TimedV<V> tv = stv.get();
				// The collector cleared the value, so the entry is dropped and the next pass
				// recomputes.
				if (tv == null) {
					cache.remove(arg, f);
					continue;
				}

				if (tv.isOld()) {
					if (tv.v != null) {
						// The aging value, even an error result, becomes the fallback for the next
						// computation; putIfAbsent keeps an existing stash. A reused backup is
						// stashed again when it ages, so a good value can keep being served while
						// computations fail.
						backupMap.putIfAbsent(arg,
								new SoftReference<V>(tv.v));
					}
					cache.remove(arg, f);
					continue;
				}

				return tv.v;

			} catch (CancellationException e) {
				cache.remove(arg, f);
			} catch (ExecutionException e) {
				// The failed future is dropped, so the next call computes again.
				cache.remove(arg, f);
				throw LaunderThrowUtil.launderThrowable(e.getCause());
			}
		}
		return null;
	}
	
	protected Map<A, V> getCacheContent() {
		HashMap<A, V> result = new HashMap<A, V>();
		// Only arguments with an entry in cache are visited, so a stash for an argument without a
		// future is left out.
		Set<java.util.Map.Entry<A, Future<SoftReference<TimedV<V>>>>> entries = this.cache.entrySet();
		for (java.util.Map.Entry<A, Future<SoftReference<TimedV<V>>>> entry : entries) {
			A key = entry.getKey();
			if (key == null) continue;
			
			Future<SoftReference<TimedV<V>>> future = entry.getValue();
			SoftReference<V> softBackupV = backupMap.get(key);
			// The stash goes in first and is overwritten by the finished value, if there is one.
			if (softBackupV != null) {
				V backup = softBackupV.get();
				if (backup != null)
					result.put(key, backup);
			}
			if (future == null) {
				continue;
			}

			SoftReference<TimedV<V>> stv = null;
			try {
				// Waits only 10 ms so a dump does not block on in-flight computations. Failures
				// and timeouts just skip the key; an interrupt also keeps the thread's flag set.
				stv = future.get(10, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
			} catch (TimeoutException e) {
			}
			if (stv == null) {
				continue;
			}
			
			TimedV<V> tv = stv.get();
			if (tv == null) {
				continue;
			}
			V value = tv.v;
			// Values are included whatever their age or error flag.
			if (value != null) {
				result.put(key, value);
			}
		}
		
		return result;
	}
}
