/*
 * Shows a PDF file one page at a time using the platform PdfRenderer. The renderer is opened on
 * resume, closed on pause, and shared by background thumbnail tasks and the zoomed paint-layer
 * drawing. Access to it is serialized by a single-permit semaphore. Pages near the current one get
 * a quick low-resolution bitmap, and the current page gets a full-resolution one after a short
 * settle delay. Page sizes learned while rendering are cached per index and reported to the base
 * class at twice the PDF size. A seek bar and label let the user jump between pages and show the
 * zero-based currentIndex as a one-based page number.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.FileBrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.Application.AppUtils;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.MP_MediaContainerView;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.MediaBaseFragment;
import com.zalsara.MultiPresenter.Common.DialogTracker;
import com.zalsara.MultiPresenter.Common.HWImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class PdfPageFragment extends MediaBaseFragment
{

    public static String TAG = PdfPageFragment.class.getName();

    /**
     * Null whenever no document is open: before openPdf, after a failed open, and after
     * closeRenderer. Every renderer access checks for null under renderLock.
     */
    private PdfRenderer renderer;
    private ParcelFileDescriptor fileDescriptor;

    /**
     * Bound to the looper of the thread that creates the fragment. closeRenderer clears its
     * pending delayed thumbnail loads.
     */
    private Handler handler = new Handler();

    /**
     * Size of page 0, read in openPdf; it serves as the default for pages whose own size is not
     * cached yet.
     */
    private int pageWidth = 0;
    private int pageHeight = 0;
    /**
     * Filled by ThumbnailTask on background threads and read on the UI thread, which is why these
     * are concurrent maps.
     */
    private ConcurrentHashMap<Integer, Integer> pageWidths = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, Integer> pageHeights = new ConcurrentHashMap<>();

    // Guards all access to the renderer, which can only have one page open at a time
    private Semaphore renderLock = new Semaphore(1);
    private File file;

    private SeekBar pageSeekBar;
    private TextView pageLabel;


    /**
     * Renders one page into a bitmap on a background thread and puts it in the target view. The
     * page is scaled to 2x, or 0.25x for low resolution, then shrunk to fit the view's maximum
     * bitmap size.
     */
    private class ThumbnailTask extends AsyncTask<String, Bitmap, Bitmap>
    {
        private HWImageView target;
        private int pageIndex;
        private boolean lowRes;
        private int maxWidth;
        private int maxHeight;

        public ThumbnailTask(HWImageView target, int pageIndex, boolean lowResolution)
        {
            this.target = target;
            this.pageIndex = pageIndex;
            this.lowRes = lowResolution;
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            Bitmap bitmap = null;
            try
            {
                renderLock.acquire();
                try
                {
                // Skips the render if the renderer has been closed, the index is past the last
                // page, or the user has moved more than one page away. In those cases the task
                // returns null and the view is left untouched.
                if (renderer != null && pageIndex < renderer.getPageCount() && Math.abs(pageIndex - currentIndex) <= 1)
                {
                    PdfRenderer.Page page = renderer.openPage(pageIndex);
                    pageWidths.put(pageIndex, page.getWidth());
                    pageHeights.put(pageIndex, page.getHeight());

                    float s = 2.0f;
                    if (lowRes)
                    {
                        s = 0.25f;
                    }
                    // Example: a 612x792 page at full resolution gives 1224x1584. With a max
                    // height of 1024 the taller side wins, so tw becomes (int)(1224 * 1024 / 1584)
                    // = 791 and th becomes 1024.
                    int tw = (int)(page.getWidth() * s);
                    int th = (int)(page.getHeight() * s);

                    // Shrink to the view's maximum bitmap size, scaling along the longer side
                    if (maxWidth != -1 && tw > maxWidth || maxHeight != -1 && th > maxHeight)
                    {
                        if (tw > th)
                        {
                            th = (int)(th * ((float)maxWidth / tw));
                            tw = maxWidth;
                        }
                        else
                        {
                            tw = (int)(tw * ((float)maxHeight / th));
                            th = maxHeight;
                        }
                    }

                    // The pixels are filled white before rendering so that areas the page does not
                    // paint show white instead of transparent.
                    int pixels[] = new int[tw* th];
                    for (int p = 0; p < pixels.length; p++)
                    {
                        pixels[p] = Color.WHITE;
                    }
                    bitmap = Bitmap.createBitmap(pixels, tw, th, Bitmap.Config.ARGB_8888);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                }
                }
                finally
                {
                    renderLock.release();
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            if (bitmap != null)
            {
                target.setImageBitmap(bitmap);
                // A page's cached size may have just been recorded, so the containers are re-laid
                // out using the updated getMediaWidth and getMediaHeight.
                updateContainerLayouts();
            }
        }

        /**
         * The view limits are read on the UI thread before doInBackground starts; -1 means no
         * limit on that side.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            maxWidth = target.getMaxBitmapWidth();
            maxHeight = target.getMaxBitmapHeight();
        }
    }

    private void loadThumbnail(ImageView imageView, int pageIndex, boolean lowResolution)
    {
        if (imageView == null)
        {
            return;
        }
        ThumbnailTask task = new ThumbnailTask((HWImageView) imageView, pageIndex, lowResolution);
        task.execute();
    }

    private ImageView getPageImageView()
    {
        if (getCurrentContainer() != null)
        {
            return getCurrentContainer().getContentView().findViewById(R.id.imageView);
        }
        return null;
    }

    /**
     * The file header must start with %PDF before PdfRenderer is tried. Any failure shows a
     * non-cancelable dialog whose only button pops this fragment. Either way, the media is cleared
     * and a page is selected: 0 on the first open, or the previous currentIndex after a resume.
     */
    private void openPdf()
    {
        boolean success = false;
        String header = AppUtils.readFileHeader(file);
        if (header != null && header.startsWith("%PDF"))
        {
            try
            {
                fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(fileDescriptor);

                if (renderer != null && renderer.getPageCount() > 0)
                {
                    try
                    {
                        renderLock.acquire();
                        PdfRenderer.Page page = renderer.openPage(0);
                        pageWidth = page.getWidth();
                        pageHeight = page.getHeight();
                        page.close();
                        renderLock.release();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                success = true;
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
        }
        if (!success)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
            builder.setTitle("");
            builder.setMessage(getString(R.string.error_file_invalid));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    popFragment();
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            DialogTracker.getInstance().show(dialog);
        }

        clearMedia();
        if (currentIndex == -1)
        {
            setCurrentPage(0);
        }
        else
        {
            setCurrentPage(currentIndex);
        }

        if (renderer != null)
        {
            // The seek bar runs from 0 to the last page index, so its progress is used directly as
            // the page index.
            pageSeekBar.setMax(renderer.getPageCount() - 1);
            updatePageLabel();
        }
    }

    public static PdfPageFragment newInstance(String filePath)
    {
        PdfPageFragment fragment = new PdfPageFragment();
        Bundle args = new Bundle();
        args.putString("filePath", filePath);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public String getFragmentTag()
    {
        return TAG;
    }

    /**
     * The path comes from the argument set by newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        file = new File(getArguments().getString("filePath"));
    }

    /**
     * The renderer and file descriptor are released on every pause; onResume reopens the file.
     */
    @Override
    public void onPause()
    {
        closeRenderer();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (file != null)
        {
            setTitleEllipsized(file.getName(), TextUtils.TruncateAt.MIDDLE);
        }

        openPdf();
    }

    /**
     * Pending delayed thumbnail loads are removed first so none fires against a closed renderer.
     * After closing, reloadMedia refreshes the pages, and getMediaCount now reports 0.
     */
    private void closeRenderer()
    {
        handler.removeCallbacksAndMessages(null);
        if (renderer != null)
        {
            try
            {
                // Taking the lock waits for any render in progress to finish before the renderer
                // is closed. It is cleared under the lock, so a render waiting for it finds none.
                renderLock.acquire();
                renderer.close();
                renderer = null;
                renderLock.release();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        if (fileDescriptor != null)
        {
            try
            {
                fileDescriptor.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        reloadMedia();
    }

    @Override
    protected float getMaxZoom()
    {
        return 16;
    }

    @Override
    protected boolean isFixedResolution()
    {
        return true;
    }

    @Override
    protected boolean canZoom(int index)
    {
        return true;
    }

    /**
     * The page's cached height if known, otherwise page 0's, doubled to match full-resolution
     * thumbnails; for example, 792 becomes 1584.
     */
    @Override
    protected int getMediaHeight(int index)
    {
        int h = pageHeight;
        if (pageHeights.containsKey(index))
        {
            h = pageHeights.get(index);
        }
        return (int)(h * 2.0f);
    }

    @Override
    protected int getMediaWidth(int index)
    {
        int w = pageWidth;
        if (pageWidths.containsKey(index))
        {
            w = pageWidths.get(index);
        }
        return (int)(w * 2.0f);
    }

    @Override
    protected int getMediaCount()
    {
        if (renderer != null)
        {
            return renderer.getPageCount();
        }
        return 0;
    }

    /**
     * Each restored container gets a fresh page layout whose imageView receives the thumbnails.
     */
    @Override
    protected void restoreMediaState(MP_MediaContainerView cv, int index)
    {
        super.restoreMediaState(cv, index);
        View pageContainer = View.inflate(getActivity(), R.layout.view_media_pdf_page, null);
        cv.setContentView(pageContainer);
    }

    /**
     * Dropping the drawable releases the page bitmap when the container is saved.
     */
    @Override
    protected void saveMediaState(MP_MediaContainerView cv, int index)
    {
        super.saveMediaState(cv, index);
        View pageContainer = cv.getContentView();
        ImageView imageView = pageContainer.findViewById(R.id.imageView);
        imageView.setImageDrawable(null);
    }

    /**
     * Full resolution loads after 500 ms, and only if the page is still current, so quickly
     * scrolling past pages renders just the one the user stops on.
     */
    @Override
    protected void onPageSelected(final int position)
    {
        super.onPageSelected(position);

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (position == currentIndex)
                {
                    loadThumbnail(getPageImageView(), position, false);
                }
            }
        }, 500);

        updatePageLabel();
    }

    /**
     * Queues a low-resolution render 20 ms later for any container within one page of the current
     * one.
     */
    @Override
    protected void applyPenSettings(MP_MediaContainerView cv, final int index)
    {
        super.applyPenSettings(cv, index);
        View pageContainer = cv.getContentView();
        final ImageView imageView = pageContainer.findViewById(R.id.imageView);

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (Math.abs(index - currentIndex) <= 1)
                {
                    loadThumbnail(imageView, index, true);
                }
            }
        }, 20);
    }

    /**
     * Renders only the visible part of the current page at the current zoom straight onto the
     * canvas. The matrix scales the page and shifts it by translation plus padding, so the visible
     * region lands at the bitmap's origin. The bitmap is clamped to the canvas size, and any
     * renderer failure is logged and the page is not drawn.
     */
    @Override
    protected void drawPaintLayer(Canvas canvas, int width, int height)
    {
        try
        {
            renderLock.acquire();
            try
            {
            if (renderer != null)
            {
                PdfRenderer.Page page = renderer.openPage(currentIndex);
                int xOffset = (int)getTranslateX() + getPaddingX();
                int yOffset = (int)getTranslateY() + getPaddingY();
                float scale = getZoomScale() * getContainerScale(currentIndex) * 2.0f;
                int tw = (int)(page.getWidth() * scale);
                int th = (int)(page.getHeight() * scale);
                tw = Math.min(width, tw);
                th = Math.min(height, th);
                int pixels[] = new int[tw * th];
                for (int p = 0; p < pixels.length; p++)
                {
                    pixels[p] = Color.WHITE;
                }
                Bitmap bitmap = Bitmap.createBitmap(pixels, tw, th, Bitmap.Config.ARGB_8888);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postTranslate(-xOffset, -yOffset);
                page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();

                // Center the rendered area on the canvas
                matrix = new Matrix();
                // Example: a 1080x1920 canvas and a 612x792 page at zoom 1 with container scale
                // 0.5 give scale 1.0, so xo is 234 and yo is 564. The integer division happens
                // before the conversion to float.
                float xo = (width - tw) / 2;
                float yo = (height - th) / 2;
                matrix.postTranslate(xo, yo);
                Paint pt = new Paint();
                pt.setAntiAlias(true);
                pt.setFilterBitmap(true);
                canvas.drawBitmap(bitmap, matrix, pt);
                bitmap.recycle();
            }
            }
            finally
            {
                renderLock.release();
            }
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Installs the horizontal seek bar tool view. Every progress change, including setProgress
     * from updatePageLabel, moves to that page, and a redraw is requested when the user lets go.
     */
    @Override
    protected void setupToolbar()
    {
        super.setupToolbar();
        setMediaIndicator(R.drawable.docindicatordownsize);
        showMediaView(R.layout.mp_media_toolview_horizontal_seekbar);
        pageSeekBar = getMediaToolView().findViewById(R.id.seekbar);
        pageLabel = getMediaToolView().findViewById(R.id.txt_content);

        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                progress = seekBar.getProgress();
                setCurrentPage(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                requestRedraw();
            }
        });
    }

    /**
     * Example: currentIndex 0 in a 12-page document shows "1/12" and sets the seek bar to 0.
     * Nothing is updated while the renderer is closed.
     */
    private void updatePageLabel()
    {
        if (renderer != null)
        {
            String s = String.format("%d/%d", currentIndex + 1, renderer.getPageCount());
            pageLabel.setText(s);
            pageSeekBar.setProgress(currentIndex);
        }
    }

}
