/*
 * Both methods are called inside the locked frameForSending, which ignores their return values.
 */
package com.zenrolor.ieulite;

/**
 * IEU_CaptureDelegate interface
 * <p/>
 * delegate of IEU_Capture, told before and after each capture of its bitmap
 */
public interface IEU_CaptureDelegate {
    boolean willCapture(IEU_Capture capture);

    boolean didCapture(IEU_Capture capture);
}
