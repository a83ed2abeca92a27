/*
 * Callbacks that MirroringManager fires when the capture service reports its start and stop.
 */
package com.zalsara.MultiPresenter.Application.AX_Mirroring;

public interface MirroringListener {

    void didMirroringStarted();

    void didMirroringStopped();
}
