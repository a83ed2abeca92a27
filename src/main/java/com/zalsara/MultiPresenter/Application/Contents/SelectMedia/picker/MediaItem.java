/*
 * A bookmarkable media entry made of an id, a URL and a title, with conversion to and from
 * org.json objects under the keys "url", "title" and "id". A new item, or JSON without an "id",
 * gets a random UUID string as its id, which is logged. toJson always writes the id back, so an
 * item that is saved and reloaded keeps the same id.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.picker;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.zalsara.MultiPresenter.Logger;

public class MediaItem {

  private String mediaId;
  private String url;
  private String title;

  public MediaItem() {
    mediaId = UUID.randomUUID().toString();
    Logger.logFormat("generate UUID : %s", mediaId);
  }

  public MediaItem(JSONObject data) {
    try {
      url = data.getString("url");
      title = data.getString("title");
      // Keeping a stored id lets the store match an entry across saves. Data without "id" gets a
      // new id on every load.
      if(data.has("id")) {
        mediaId = data.getString("id");
      }else{
        mediaId = UUID.randomUUID().toString();
        Logger.logFormat("generate UUID : %s", mediaId);
      }
    } catch (JSONException e) {
      // If "url" or "title" is missing, getString throws and the exception is only printed. Fields
      // not yet assigned stay null; for example, a missing "url" leaves url, title and mediaId all
      // null.
      e.printStackTrace();
    }
  }

  public String getUrl() {
    return url;
  }

  public String getTitle() {
    return title;
  }

  public String getMediaId() {
    return mediaId;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("url", url);
      json.put("title", title);
      json.put("id", mediaId);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }
}
