/*
 * Contract for types that report an integer version and a text description.
 */
package com.vungle.publisher;

public interface Described<I> {

	public abstract int getVersion();
	public abstract String getDescription();

}
