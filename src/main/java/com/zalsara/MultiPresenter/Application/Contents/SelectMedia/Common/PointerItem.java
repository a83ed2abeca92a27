/*
 * Plain holder for one pointer image's placement. Its fields are public and are read and written
 * directly; the constructor copies its first six arguments into them.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common;

/**
 * A pointer image: its mipmap name, hot spot and width in image pixels. A width of 0 stretches the
 * pointer to the projector width.
 */
public class PointerItem {
    public String name;
    public int hotSpotX;
    public int hotSpotY;
    public int width;
    public boolean scalableX;
    public boolean scalableY;

    public PointerItem(String name, int hotSpotX, int hotSpotY, int width, boolean scalableX, boolean scalableY, int unused) {
        this.name = name;
        this.hotSpotX = hotSpotX;
        this.hotSpotY = hotSpotY;
        this.width = width;
        this.scalableX = scalableX;
        this.scalableY = scalableY;
    }
}
