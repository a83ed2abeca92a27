package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Photo;

public class PhotoItem
{
    // The media_id identifies the photo in media store.
    public long mediaId;

    // The photo's file name, shown as its title.
    public String fileName;

    // The width and height of the photo.
    public int width;
    public int height;

    // The full path to the photo file.
    public String filePath;

    // Whether the photo is looked up in the media store by mediaId.
    public boolean inMediaStore;

    /**
     * True when either dimension is positive, e.g. width 0 and height 480 returns true.
     */
    public boolean hasDimensions() {
        return (width > 0) || (height > 0);
    }
}
