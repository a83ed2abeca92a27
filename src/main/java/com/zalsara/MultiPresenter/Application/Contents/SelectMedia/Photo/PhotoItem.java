package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Photo;

public class PhotoItem
{
    // The media_id identifies the photo in media store.
    public long mediaId;

    // The path to the photo file.
    public String path;

    // The width and height of the photo.
    public int width;
    public int height;

    // Photo title.
    public String title;

    // Whether item is currently selected.
    public boolean selected;

    /**
     * True when either dimension is positive, e.g. width 0 and height 480 returns true.
     */
    public boolean hasDimensions() {
        return (width > 0) || (height > 0);
    }
}
