/*
 * Callback that receives one stored value, as raw bytes, per visit call.
 */
package com.mividor.adsvc.common.util;

public interface TTVisitor{
	void visit(byte[] val);
}
