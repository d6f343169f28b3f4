/*
 * Unit of work for LazyLoader: the key sets the message code, load runs in the background and
 * postLoad runs after it on the caller's handler.
 */
package com.daltedor.apper.utils;

public interface LoaderTask {
	public int getHandlerKey();
	public void load();
	public void postLoad();
}
