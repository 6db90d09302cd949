/*
 * A generic sink that takes an event together with its class.
 */
package com.mividor.adsvc.events;

/**
 * Sends events of one type somewhere. The library's caller supplies the implementation.
 */
public interface Emitter<T> {

	public void emit(T event, Class<T> type) throws EventException;
}
