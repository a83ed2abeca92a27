/*
 * A media-picker page that shows a live web page in a CustomWebView inside the container given by
 * MediaBaseFragment. Toolbar buttons go back, go forward, reload or stop, and open EditMediaDialog
 * to bookmark the current page. The WebViewClient callbacks keep isLoading and loadingUrl current,
 * and onToolChanged mirrors them into the buttons. saveMediaState saves the WebView into a Bundle
 * and destroys the view; restoreMediaState inflates a new view and either restores that Bundle or
 * loads the argument URL. Edit mode swaps the live view for a bitmap snapshot, which then drives
 * the overlay, the media size and zooming.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.picker;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.MP_MediaContainerView;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.MediaBaseFragment;
import com.zalsara.MultiPresenter.Common.CustomWebView;
import com.zalsara.MultiPresenter.Common.DialogTracker;
import com.zalsara.MultiPresenter.Common.OnDrawListener;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.MediaSelectionStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebPageFragment extends MediaBaseFragment {

  public static String TAG = WebPageFragment.class.getName();

  private Button backButton;
  private Button forwardButton;
  private Button reloadButton;
  private Button bookmarkButton;

  private String url;
  private CustomWebView webView;

  private ImageView previewImage;
  private Bitmap snapshot;

  /**
   * True from onPageStarted until onPageFinished or onPause. It makes the reload button act and
   * look like a stop button.
   */
  private boolean isLoading;

  /**
   * The URL of the page now starting, or null once it finishes. Error alerts fire only for a
   * failure on this exact URL.
   */
  private String loadingUrl;

  /**
   * Set in onResume and cleared in onPause, so the page counts as one media item only while the
   * fragment is resumed.
   */
  private boolean isResumed; // used for getMediaCount

  /**
   * The no-argument Handler binds to the Looper of the thread that builds the fragment, which is
   * where the alert must run.
   */
  private Handler mainHandler = new Handler();

  /**
   * Non-null only between saveState and restoreState. restoreMediaState uses it to choose between
   * restoring history and loading the URL fresh.
   */
  private Bundle webViewState;

  /**
   * At most one pending chooser callback. onActivityResult answers it once and then clears it.
   */
  private ValueCallback<Uri[]> filePathCallback;

  private String getPageTitle() {
    return webView != null ? webView.getTitle() : null;
  }

  private String getCurrentUrl() {
    // Prefers the URL being loaded, then WebView's own URL, and returns null once the view is
    // gone.
    return loadingUrl != null ? loadingUrl : webView != null ? webView.getUrl() : null;
  }

  private void goBack() {
    if (webView.canGoBack()) {
      webView.goBack();
    }
  }

  private void goForward() {
    if (webView.canGoForward()) {
      webView.goForward();
    }
  }

  public static WebPageFragment newInstance(String url) {
    WebPageFragment f = new WebPageFragment();

    Bundle args = new Bundle();
    args.putString("URL", url);
    f.setArguments(args);

    return f;
  }

  private void reloadPage() {
    webView.reload();
  }

  private void restoreState() {
    if (webView != null) {
      // The Bundle is used up here, so a later restoreMediaState with no saveState in between
      // loads the argument URL again.
      webView.restoreState(webViewState);
    }

    webViewState = null;
  }

  private void saveState() {
    // A new Bundle is made even when webView is null, so restoreMediaState will still take the
    // restore branch afterwards.
    webViewState = new Bundle();

    if (webView != null) {
      webView.saveState(webViewState);
    }
  }

  private void showLoadError() {
    if (getActivity() != null) {
      AlertDialog.Builder builder =
          new AlertDialog.Builder(getActivity(), R.style.MP_Theme_Dialog_Alert);
      builder.setTitle("");
      builder.setMessage(getString(R.string.ID_PRESENTER_BROWSE_WEBERROR));
      builder.setPositiveButton(getString(R.string.ID_OK), null);
      builder.setCancelable(true);
      AlertDialog dialog = builder.create();

      DialogTracker.getInstance().show(dialog);
    }
  }

  private void showRedirectError() {
    if (getActivity() != null) {
      AlertDialog.Builder builder =
          new AlertDialog.Builder(getActivity(), R.style.MP_Theme_Dialog_Alert);
      builder.setTitle("");
      builder.setMessage(
          getString(R.string.ID_PRESENTER_BROWSE_WEBERROR) + "\n" + getString(R.string.ID_BROWSER_URL_ERROR));
      builder.setPositiveButton(getString(R.string.ID_OK), null);
      builder.setCancelable(true);
      AlertDialog dialog = builder.create();
      DialogTracker.getInstance().show(dialog);
    }
  }

  private void stopPageLoading() {
    webView.stopLoading();
  }

  private void openEditDialog() {
    String url = getCurrentUrl();

    // A null id and mode 0 open the dialog with the add title and editable fields, prefilled with
    // the page title and current URL.
    showDialog(EditMediaDialog.newInstance(getPageTitle(), url, null, 0));
  }

  private void updateTitle() {
    setTitle(getPageTitle());
  }

  @Override protected void onToolChanged() {
    // Runs after each page start or finish and after a dialog result. The bookmark button shows
    // selected when the store already holds the current URL.
    backButton.setEnabled(webView != null && webView.canGoBack());
    forwardButton.setEnabled(webView != null && webView.canGoForward());

    reloadButton.setBackgroundResource(
        isLoading ? R.drawable.media_button_stop : R.drawable.media_button_reload);

    bookmarkButton.setSelected(
        MediaSelectionStore.getInstance().contains(getActivity(), getCurrentUrl()));
  }

  @Override
  protected void restoreMediaState(MP_MediaContainerView container, int index) {
    super.restoreMediaState(container, index);

    // A fresh layout is inflated on every restore because saveMediaState destroys the previous
    // WebView.
    container.setContentView(View.inflate(getActivity(), R.layout.media_webpage, null));

    webView = container.getContentView().findViewById(R.id.ID_WEBVIEW);
    previewImage = container.getContentView().findViewById(R.id.previewImage);
    webView.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Clearing loadingUrl makes getCurrentUrl fall back to WebView's own URL.
        isLoading = false;
        loadingUrl = null;

        onToolChanged();
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        isLoading = true;
        loadingUrl = url;

        onToolChanged();
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description,
          String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        // On API 23 and up, errors are left to the request-based overload below, so one error
        // raises only one alert.
        if (Build.VERSION.SDK_INT < 23) {
          if (loadingUrl != null && loadingUrl.equals(failingUrl)) {
            showLoadError();
          }
        }
      }

      @TargetApi(Build.VERSION_CODES.M) @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        // Failures on sub-resources such as images or scripts have other URLs and raise no alert.
        if (loadingUrl != null && loadingUrl.equals(request.getUrl().toString())) {
          showLoadError();
        }
      }

      // WebView calls this off the UI thread, so the alert is posted to mainHandler. Every HTTP
      // request gets an extra GET here just to inspect the response; other schemes (file, asset)
      // are not checked. Both returns give null, so WebView still loads the resource itself. An
      // IOException only skips the check.
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        HttpURLConnection connection = null;
        try {
          URL requestUrl = new URL(request.getUrl().toString());
          if (!requestUrl.getProtocol().startsWith("http")) return super.shouldInterceptRequest(view, request);
          connection = (HttpURLConnection) requestUrl.openConnection();
          connection.setRequestMethod("GET");
          // Redirects are not followed so that a 301 and its Location header can be read directly.
          connection.setInstanceFollowRedirects(false);
          connection.connect();
          int responseCode = connection.getResponseCode();
          String location = connection.getHeaderField("Location");
          // Only a 301 whose Location contains "websharing" raises the redirect alert. Every other
          // response just falls through.
          if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
              && location != null
              && location.contains("websharing")) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                showRedirectError();
              }
            });
            return null;
          }
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          // Runs on every path, including the early returns, so each check's connection is
          // released.
          if (connection != null) connection.disconnect();
        }
        return super.shouldInterceptRequest(view, request);
      }

      // Delegating to super leaves navigation inside this WebView.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);

        // Each title the page reports becomes the fragment's title.
        updateTitle();
      }

      @Override public boolean onShowFileChooser(WebView webView,
          ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        // An older pending callback receives null first, so WebView is not left waiting for it.
        if (WebPageFragment.this.filePathCallback != null) {
          WebPageFragment.this.filePathCallback.onReceiveValue(null);
          WebPageFragment.this.filePathCallback = null;
        }

        WebPageFragment.this.filePathCallback = filePathCallback;

        Intent intent = fileChooserParams.createIntent();
        try {
          startActivityForResult(intent, 13);
        } catch (ActivityNotFoundException e) {
          // Returning false tells WebView that no chooser opened, so the callback is dropped
          // instead of kept.
          WebPageFragment.this.filePathCallback = null;
          return false;
        }

        return true;
      }
    });

    WebSettings webSettings = webView.getSettings();
    webSettings.setBuiltInZoomControls(true);
    webSettings.setSupportZoom(true);
    // Overview mode with a wide viewport fits the page width to the view. Built-in zoom with
    // hidden controls leaves pinch zoom only.
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setDisplayZoomControls(false);
    webSettings.setJavaScriptEnabled(true);

    webView.setOnDrawListener(new OnDrawListener() {
      @Override public void onDraw(View view, Canvas canvas) {
        // Each WebView draw asks the base fragment for a new frame, and canRenderFrame holds
        // frames back while scrolling.
        requestRedraw();
      }
    });

    if (webViewState != null) {
      restoreState();
    } else {
      webView.loadUrl(url);
    }

    // If the view is rebuilt during edit mode, the kept snapshot is shown again instead of the
    // live page.
    if (editing) {
      previewImage.setImageBitmap(snapshot);
      previewImage.setVisibility(View.VISIBLE);
      webView.setVisibility(View.GONE);

      getCurrentContainer().setCanZoom(true);
    } else {
      previewImage.setVisibility(View.GONE);
    }
  }

  @Override protected boolean canRenderFrame() {
    if (super.canRenderFrame()) {
      // Frames render only when the base class allows it, a view exists and it is not scrolling.
      if (webView != null && !webView.isScrolling()) {
        return true;
      }
    }
    return false;
  }

  @Override protected boolean canZoom(int position) {
    // Zoom follows edit mode, matching the setCanZoom calls in enterEditMode and exitEditMode.
    return editing;
  }

  @Override protected void saveMediaState(MP_MediaContainerView container, int index) {
    // State is saved before destroy, because a destroyed WebView can no longer be saved. The cache
    // is cleared too.
    saveState();

    if (webView != null) {
      webView.clearCache(true);
      webView.destroy();
    }

    super.saveMediaState(container, index);
  }

  @Override public void exitEditMode(boolean applyEdit) {
    super.exitEditMode(applyEdit);

    // Dropping the snapshot sends getOverlayBitmap, getMediaWidth and getMediaHeight back to the
    // live view.
    snapshot = null;
    previewImage.setImageBitmap(null);
    previewImage.setVisibility(View.GONE);
    webView.setVisibility(View.VISIBLE);

    getCurrentContainer().setCanZoom(false);
  }

  @Override public String getFragmentTag() {
    return TAG;
  }

  @Override public boolean isEditingAllowed() {
    return true;
  }

  @Override protected Bitmap getOverlayBitmap() {
    // Returns the frozen snapshot in edit mode, otherwise a fresh capture of the live view, or
    // null with no view.
    return snapshot != null ? snapshot : webView != null ? webView.getImage() : null;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request code 13 matches the startActivityForResult call in onShowFileChooser. parseResult
    // yields null when the result is not OK, so a cancel still answers the callback.
    if (requestCode == 13) {
      if (filePathCallback == null) {
        return;
      }

      filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
      filePathCallback = null;
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    url = getArguments().getString("URL");

    // The page is the only media item, so the index is fixed at 0.
    currentIndex = 0;
  }

  @Override public void onPause() {
    // Loading flags are reset so the button shows reload again after a resume. isResumed is
    // cleared before reloadMedia, so any media count taken there is 0.
    loadingUrl = null;
    isLoading = false;
    isResumed = false;

    reloadMedia();
    super.onPause();
  }

  @Override public void onResume() {
    super.onResume();

    // Set before clearMedia so the media count is already 1 when the media is rebuilt.
    isResumed = true;

    clearMedia();
  }

  @Override protected int getMediaHeight(int index) {
    // In edit mode the snapshot's size is used; otherwise the size comes from the container's
    // content view. For example, a 1080x1920 snapshot reports height 1920.
    return snapshot != null ? snapshot.getHeight() : contentView.getHeight();
  }

  @Override protected int getMediaWidth(int index) {
    return snapshot != null ? snapshot.getWidth() : contentView.getWidth();
  }

  @Override public void enterEditMode() {
    super.enterEditMode();

    // The captured image freezes the page for editing. The live WebView is hidden but kept, and
    // exitEditMode shows it again.
    snapshot = webView.getImage();
    previewImage.setImageBitmap(snapshot);
    previewImage.setVisibility(View.VISIBLE);
    webView.setVisibility(View.GONE);

    getCurrentContainer().setCanZoom(true);
  }

  @Override protected int getMediaCount() {
    return isResumed ? 1 : 0;
  }

  @Override
  public void onDialogResult(BaseDialogFragment dialog, int resultCode) {
    super.onDialogResult(dialog, resultCode);
    // The dialog may have added or removed the current URL, so the bookmark button state is
    // refreshed.
    onToolChanged();
  }

  @Override protected void setupToolbar() {
    super.setupToolbar();

    setMediaIndicator(R.drawable.icon_keyboard_arrow_down);

    // The back, forward, reload and bookmark buttons are looked up inside this tool layout.
    showMediaView(R.layout.tool_bookmark_view);

    backButton = getMediaToolView().findViewById(R.id.ID_BACK_BTN);
    forwardButton = getMediaToolView().findViewById(R.id.ID_NEXT_BTN);
    reloadButton = getMediaToolView().findViewById(R.id.ID_RELOAD_BUTTON);
    bookmarkButton = getMediaToolView().findViewById(R.id.bookmarkButton);

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        goBack();
      }
    });

    forwardButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        goForward();
      }
    });

    reloadButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // One button serves both actions: while a page loads it stops loading, otherwise it
        // reloads.
        if (isLoading) {
          stopPageLoading();
        } else {
          reloadPage();
        }
      }
    });

    bookmarkButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        openEditDialog();
      }
    });
  }
}
