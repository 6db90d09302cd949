package com.mividor.adsvc.common.util.cache;

import com.mividor.adsvc.common.model.ComputedResult;

/**
 *         param: A, the search parameter of the browsing result. V, the model
 *         of the browsing result
 */
public abstract class DefaultComputable<A, V extends ComputedResult> implements
		ComputableInterface<A, V> {
	/**
	 * Passes a null backup, so implementations only need to write the two-argument compute.
	 */
	public V compute(A arg) throws InterruptedException {
		return compute(arg, null);
	}

}
