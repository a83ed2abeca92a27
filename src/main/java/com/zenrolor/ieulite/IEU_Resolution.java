/*
 * Holds an immutable width and height pair, returned by the synchronous resolution query.
 */
package com.zenrolor.ieulite;

public class IEU_Resolution {
	private int width;
	private int height;
	
	public IEU_Resolution(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public int width() { return this.width; }
	public int height() { return this.height; }
}
