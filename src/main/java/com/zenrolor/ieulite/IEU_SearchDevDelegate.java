/*
 * Callback interface with three notifications, each receiving the IEU_SearchDev that sent it.
 */
package com.zenrolor.ieulite;

public interface IEU_SearchDevDelegate {
	public  void  didStartSearchDevices(IEU_SearchDev sender);
	public  void  didFinishSearchDevices(IEU_SearchDev sender);
	public  void  didUpdateSearchDevices(IEU_SearchDev sender);
}
