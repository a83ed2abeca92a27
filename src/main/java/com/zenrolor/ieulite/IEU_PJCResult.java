package com.zenrolor.ieulite;

/**
 * Carries one completed asynchronous command back to its delegate. It is posted to the SDK
 * handler, and run() calls the delegate on that thread.
 */
public class IEU_PJCResult implements Runnable {
	/**
	 * Names must match the strings passed to IEU_PJC.notifyComplete, which looks them up with
	 * valueOf. Renaming a constant breaks that lookup.
	 */
	public enum FuncId { 
		PJC_FNC_ID_EXIT, 
		PJC_FNC_NOT_RUN,          
		PJC_FNC_POWER_ON,          /*!<--- Power on.                                  */
		PJC_FNC_POWER_OFF,         /*!<--- Power off.                                 */
		PJC_FNC_GET_BASIC_INFO,    /*!<--- Get basic information.                     */
		PJC_FNC_GET_MODEL_INFO,    /*!<--- Get model information.                       */
		PJC_FNC_GET_ERR_STATE,     /*!<--- Get error state.                             */
		PJC_FNC_GET_ALL_INFO,      /*!<--- Get all information for one projector.      */
		PJC_FNC_GET_ALL_INFO_MULTI,/*!<--- Get all information multi projector.         */
		PJC_FNC_GET_ALL_INFO_ALL_PJ,/*!<--- Get all information of all projector in LAN. */
		_PJC_FNC_SET_NAME,         /*!<--- Set name of projector.           */
		PJC_FNC_GET_NAME,          /*!<--- Get name of projector.           */
		PJC_FNC_GET_PJID,          /*!<--- Get PJID of projector.           */
		PJC_FNC_GET_SRC_LIST,      /*!<--- Get source list of projector.    */
		PJC_FNC_GET_SRC_NAME,      /*!<--- Get source name of projector.    */
		PJC_FNC_GET_ALL_SRC,       /*!<--- Get all source informatiomn.     */
		PJC_FNC_CHG_SRC,           /*!<--- Change source of projector.      */
		PJC_FNC_INC_VOLUME,        /*!<--- Increase volume.                 */
		PJC_FNC_DEC_VOLUME,        /*!<--- Decrease vloume.                 */
		PJC_FNC_SET_VOLUME,        /*!<--- Set volume.                      */
		PJC_FNC_GET_VOLUME,        /*!<--- Get volume.                      */
		PJC_FNC_MUTE_SOUND,        /*!<--- Mute sound.                      */
		PJC_FNC_RESUME_SOUND,      /*!<--- Resume sound.                    */
		PJC_FNC_MUTE_PICTURE,      /*!<--- Mute picture.                    */
		PJC_FNC_FREEZE_PICTURE,    /*!<--- Freeze picture.                  */
		PJC_FNC_RESUME_PICTURE,    /*!<--- Resume picture.                  */
		PJC_FNC_GET_PANEL_SIZE,    /*!<--- Get resolution for one projector .*/
		PJC_FNC_IEU_START,         /*!<--- Start.                           */
		PJC_FNC_IEU_STOP,          /*!<--- Stop.                            */
		PJC_FNC_IEU_GET_STATE,     /*!<--- Get state.                       */
		PJC_FNC_IEU_SET_STATE,     /*!<--- Set state.                       */
		PJC_FNC_GCT_GET_CAPABILITY,/*!<--- Get the capability of GCT.        */
		PJC_FNC_GCT_SAVE_SETTINGS, /*!<--- Save the settings to projector.  */
		PJC_FNC_GCT_LOAD_SETTINGS, /*!<--- Load the settings from projector.*/
		PJC_FNC_GCT_LOAD_SETTINGS_AUTO, /*!<--- Load the settings auto.     */
		PJC_FNC_GCT_DELETE_SETTINGS,/*!<--- Delete the settings in projector.*/
		PJC_FNC_GCT_CERT_DEVICE,
		PJC_FNC_MOVIE_GET_CAPABILITY_ALL,
		PJC_FNC_MOVIE_START,
		PJC_FNC_MOVIE_CLEAN,
		PJC_FNC_MOVIE_OPEN,
		PJC_FNC_MOVIE_CLOSE,
		PJC_FNC_MOVIE_TRICKPLAY,
		PJC_FNC_MOVIE_SETPOSITION,
		PJC_FNC_MOVIE_GETSTATUS,
		PJC_FNC_MOVIE_GETFILEINFO,
		PJC_FNC_NOT_DEFINED		   /*!<--- This identifier means no functional IDs is defined. */
	};  
        
	private int errorId;
	private int resultCode;
	private IEU_PJCDelegate delegate;
	private FuncId funcId;
	private byte[] handle;

	public IEU_PJCResult(IEU_PJCDelegate delegate, byte[] byteHandle, FuncId funcId, int errorId, int resultCode) {
		this.delegate = delegate;
		this.handle = byteHandle;
		this.funcId = funcId;
		this.errorId = errorId;
		this.resultCode = resultCode;
	}
	
	/**
	 * Native result data is released only when this object is collected, so every held reference
	 * to a result keeps that data alive.
	 */
	@Override
	protected void finalize() {
		IEU_PJC pjc = IEU_PJC.sharedPJC();
		pjc.deleteResult(handle);
	}
	
	@Override
	public void run() {
		this.delegate.didReceivePjcResult(this);
	}
	
	public FuncId functionId() {
		return this.funcId;
	}
	
	public int errorId() {
		return this.errorId;
	}
	
	public int result() {
		return this.resultCode;
	}
	
    /**
     * byte[].equals compares identity, not contents. The device is found only while it still holds
     * the very array given to this result. The method returns null after the device is
     * unregistered, or when the handle is a copy.
     */
    public IEU_Device device() {
    	byte[] byteHandle = this.handle;
    	int count = IEU_PJC.sharedPJC().devices().length;
    	IEU_Device ret = null;
    	if (byteHandle != null) {
	    	for(int i=0; i<count; i++) {
	    		IEU_Device d = IEU_PJC.sharedPJC().devices()[i];
	    		byte[] deviceHandle = IEU_PJC.sharedPJC().getHandle(d);
	    		if (byteHandle.equals(deviceHandle)) {
	    			ret = d;
	    			break;
	    		}
	    	}
    	}
	    return ret;
    }
}
