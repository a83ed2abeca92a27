/*
 * Eagerly created singleton subclass of IEULiteSDK.
 */
package com.zenrolor.ieulite;

public class MultiPresenterSDK extends IEULiteSDK {
	// Static singleton
	private static MultiPresenterSDK instance = new MultiPresenterSDK();
	
	private MultiPresenterSDK() {
		// Prevents instantiating
	}
	
	/**
	 * Being static, this hides rather than overrides the superclass sharedSDK, so the instance
	 * returned depends on which class the call names.
	 */
	public static MultiPresenterSDK sharedSDK() {
		return MultiPresenterSDK.instance;
	}
}
