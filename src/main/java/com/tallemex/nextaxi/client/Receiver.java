package com.tallemex.nextaxi.client;

public interface Receiver {

	/**
	 * This is the only member, and it declares no checked exception.
	 */
	void close();

}
