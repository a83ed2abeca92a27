/*
 * Identifiers that tag menu items so they can be found again.
 */
package com.zalsara.MultiPresenter.Application.menu;

public enum MenuId {
    Presenter, Disconnect, DisplayDevice, Media, FullScreen, Mute, LockScreen, ConnectionInfo, Mirroring, Files, Photo, Camera, Web, Settings, QRCode
}
