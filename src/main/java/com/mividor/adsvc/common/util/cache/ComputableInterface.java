package com.mividor.adsvc.common.util.cache;

import com.mividor.adsvc.common.model.ComputedResult;

/**
 *         param: A, the search parameter of the browsing result. V, the model
 *         of the browsing result
 */
public interface ComputableInterface<A, V extends ComputedResult> {
	/**
	 * compute the result corresponding to the input param
	 * 
	 * @param arg
	 * @return
	 */
	public V compute(A arg) throws InterruptedException;
	
	/**
	 * compute the result with the fallback result as the parameter
	 * 
	 * @param arg
	 *            the request parameter
	 * @param backup
	 *            the fallback result when the 3rd party fail
	 * @return a ComputedResult instance
	 * @throws InterruptedException
	 */
	public V compute(A arg, V backup) throws InterruptedException;

}
