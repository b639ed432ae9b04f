/*
 * Base for chain steps: each step reads and writes the StepRegistry slots, and steps compare by
 * their getOrder number.
 */
package com.elravo.chain.sec;

public abstract class Step implements Comparable{
	
	public int compareOrder(Step o) {
		return getOrder().compareTo(o.getOrder());
	}

	public abstract void run();

	protected abstract Integer getOrder();

	/**
	 * Casting means comparing with anything other than a Step throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		return compareOrder((Step) o);
	}
}
