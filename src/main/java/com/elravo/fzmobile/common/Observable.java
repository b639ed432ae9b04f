package com.elravo.fzmobile.common;

/**
 * Something that observers can subscribe to and unsubscribe from.
 */
public interface Observable {

	void addObserver(Object observer);

	void removeObserver(Object observer);
}
