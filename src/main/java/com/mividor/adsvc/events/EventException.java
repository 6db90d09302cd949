package com.mividor.adsvc.events;

/**
 * Thrown by an Emitter that cannot send an event.
 */
public class EventException extends Exception {
}
