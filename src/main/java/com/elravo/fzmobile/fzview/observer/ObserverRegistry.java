/*
 * Holds the observers in a copy-on-write set that FzObservable loops over when notifying.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.Observable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ObserverRegistry implements Observable {

	/**
	 * Iteration uses a snapshot, so adding or removing observers during a notification is allowed.
	 */
	private Set observers = new CopyOnWriteArraySet();
	
	public ObserverRegistry() {
		super();
	}

	@Override
	public void addObserver(Object o) {

		// Duplicates are ignored, so an observer is notified once however often it is added.
		if (!observers.contains(o)) {
			observers.add(o);
		}		
	}

	@Override
	public void removeObserver(Object o) {
		if (observers.contains(o)) {
			observers.remove(o);
		}		
	}

	/**
	 * Returns the live set itself, not a copy.
	 */
	public Set getObservers() {
		return observers;
	}
	
}
