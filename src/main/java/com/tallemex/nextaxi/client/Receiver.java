/*
 * Declares a receiver contract whose only operation is closing it.
 */
package com.tallemex.nextaxi.client;

public interface Receiver {

	void close();

}
