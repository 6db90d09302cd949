package com.mividor.adsvc.common.util.cache;

/**
 * Plain computation contract, without the backup argument or the ComputedResult bound.
 */
public interface Computable<A, V> {
	/**
	 * compute the result corresponding to the input param
	 * 
	 * @param arg
	 * @return
	 */
	V compute(A arg) throws InterruptedException;
}
