package com.zalsara.MultiPresenter.Application.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;

import com.zenrolor.ieulite.IEU_Capture;
import com.zenrolor.ieulite.IEU_CaptureDelegate;
import com.zenrolor.ieulite.IEU_ITS;
import com.zenrolor.ieulite.IEU_Resolution;
import com.zalsara.MultiPresenter.Application.AppUtils;
import com.zalsara.MultiPresenter.Logger;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;
import com.zalsara.MultiPresenter.manager.MirroringNotification;
import com.zalsara.MultiPresenter.manager.ProjectorManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** Class that implements the IEU_CaptureDelegate protocol to monitor image capture */
public class ImageCaptureManager implements IEU_CaptureDelegate
{
	// Singleton object
	private static ImageCaptureManager INSTANCE = new ImageCaptureManager();
	// App resources
	private Bitmap standbyBitmap, standbyMessageBitmap, standbyInfoBitmap, standbyLogoBitmap;

	// Image send indicators
	private boolean captureReady = false, bitmapReady = false;
	/**
	 * Sending needs captureReady, bitmapReady and standbyShown set, paused clear and a connected
	 * projector. A refused attempt is counted in retryCount, and the next didCapture then retries.
	 */
	private boolean paused = false;

	// Number of send attempts made while sending was not possible
	private int retryCount = 0;
	private Context context;

	// Receiver to monitor received intents related to projectors
	private BroadcastReceiver deviceChangeReceiver;

	// Image management
	private boolean standbyMode = false, standbyShown = false;
	/**
	 * This is the standby image rendered at the projector resolution. It stays null until init or
	 * renderOutput runs, and applyStandbyBitmap relies on it.
	 */
	private Bitmap outputBitmap;

	/** Private singleton constructor */
	private ImageCaptureManager()
	{
		// Create handler
		Handler handler = new Handler();

		// define the listener
		deviceChangeReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				// Filter for device added or removed
				if(action.equals("MP_IEUManagerDidDeviceChangedView"))
				{
					refreshOnDeviceChange();
				}
			}
		};
	}

	/** Returns reference to singleton object */
	public static ImageCaptureManager getInstance()
	{
		return INSTANCE;
	}

	/** Cleanup when projectors are added or removed */
	private void refreshOnDeviceChange()
	{
		// cleanup and recreate output images
		captureReady = false;
		bitmapReady = false;
		// Clearing standbyShown blocks sending until the standby image is applied below or
		// refreshStandby is called.
		standbyShown = false;
		// Render first: the projector resolution can change with the device set, and
		// applyStandbyBitmap reads outputBitmap.
		renderOutput();
		// Non-mirroring initially shows the standby image if available
		if(standbyMode && !MirroringNotification.getInstance().isMirroring())
		{
			applyStandbyBitmap();
			standbyShown = true;
		}
		// Reset send operation
		resetCapture(false);
	}

	/** Sends the bitmap if possible, otherwise counts the attempt so it is retried on the next capture */
	private void trySendImage()
	{
		if(canSendImage())
		{
			// only reset counter if we actually sent the image
			if(IEU_ITS.sharedITS().sendImage())
			{
				retryCount = 0;
				Logger.log("sendImage");

				// Clearing bitmapReady stops the same bitmap from being sent again until the next
				// didCapture sets it.
				bitmapReady = false;
			}
		}
		else
		{
			// A nonzero count makes the next didCapture call trySendImage again.
			retryCount++;
		}
	}

	/** Tells if we can send bitmap now */
	public boolean canSendImage()
	{
		// Make sure all items are ready
		return (ProjectorManager.getInstance().hasConnectedProjectors() && captureReady && bitmapReady && !paused && standbyShown);
	}

	/** Called after a capture; returns false to tell the delegate that the bitmap has not changed */
	@Override
	public boolean didCapture(IEU_Capture capture)
	{
		// Signal that next shot is ready
		captureReady = true;

		// bitmap is ready for next shot
		bitmapReady = true;

		// retry a send, if necessary
		if(retryCount != 0)
		{
			trySendImage();
		}

		// Bitmap has not changed
		return false;
	}

	/** Marks capture as ready */
	public void refreshStandby()
	{
		resetCapture(true);
	}

	/**
	 * Marks the capture and bitmap ready, clears paused and sends if possible. Passing false
	 * leaves standbyShown unchanged, so sending can still wait for the standby image.
	 */
	public void resetCapture(boolean shown)
	{
		bitmapReady = true;
		captureReady = true;
		paused = false;
		if(shown)
		{
			standbyShown = true;
		}

		trySendImage();
	}

	/** Sets the bitmap to use for capture */
	public void setCaptureBitmap(Bitmap bitmap)
	{
		applyBitmap(bitmap, false);
	}

	/** Applies a bitmap to the standard capture engine */
	public void applyBitmap(Bitmap bitmap, boolean standby)
	{
		// bitmap must not be null, because this line dereferences it before the engine sees it.
		Logger.logFormat("setBitmap(%d %d)", bitmap.getWidth(), bitmap.getHeight());
		IEU_Capture.sharedCapture().setBitmap(bitmap, this);
		// Set after the engine takes the bitmap. refreshOnDeviceChange re-applies the standby
		// image only when the standby image was the last bitmap applied.
		standbyMode = standby;
	}

	/** Applies standby bitmap as output bitmap */
	public void applyStandbyBitmap()
	{
		Logger.log("setStandbyBitmap");
		// outputBitmap must already be rendered; before init it is null and applyBitmap fails on
		// it.
		applyBitmap(outputBitmap, true);
	}

	/** The standby image rendered at the projector resolution */
	public Bitmap getOutputBitmap()
	{
		return outputBitmap;
	}

	/** Must be called before any other methods */
	public void init(Context context)
	{
		// Keep reference to the context
		this.context = context;
		// Load resources
		standbyBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.standby_outer);
		standbyMessageBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.standby_message);
		standbyInfoBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.standby_info);
		standbyLogoBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.standby_logo);

		// Setup initial render
		renderOutput();

		// Register for Projector changes using intent
		IntentFilter filter = new IntentFilter();
		filter.addAction("MP_IEUManagerDidDeviceChangedView");
		LocalBroadcastManager.getInstance(this.context).registerReceiver(deviceChangeReceiver, filter);
	}

	/** Called before a capture; marks capture and bitmap as not ready */
	@Override
	public boolean willCapture(IEU_Capture capture)
	{
		// Between willCapture and didCapture both flags are false, so no send can start during a
		// capture.
		captureReady = false;
		bitmapReady = false;
		return true;
	}

	/** Regenerates the projection bitmap based on current settings */
	public void renderOutput()
	{
		// Create bitmap based on current preferences
		// Standby image types: 0 standard, 1 blue screen, 2 black screen, 3 custom image
		int standbyType = AppPreferences.getInstance().getStandbyImageType(context);
		// A custom image is decoded at about the projector size, then fitted inside it with its
		// aspect ratio kept, on a black background.
		if(standbyType == 3)
		{
			IEU_Resolution res = ProjectorManager.getInstance().getResolution();
			Bitmap origBitmap = AppUtils.decodeSampledBitmap(AppPreferences.getInstance().getStandbyImagePath(context), res.width(), res.height());
			if(origBitmap != null)
			{
				Bitmap resultBitmap = Bitmap.createBitmap(res.width(), res.height(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(resultBitmap);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				canvas.drawColor(Color.BLACK);
				float xScale = (float) res.width() / origBitmap.getWidth();
				float yScale = (float) res.height() / origBitmap.getHeight();
				// The smaller scale makes both sides fit. Example: a 1000x1000 image into
				// 1920x1080 gives xScale 1.92, yScale 1.08, scale 1.08, and a 1080x1080 image at
				// left 420, top 0.
				float scale = (xScale < yScale) ? xScale : yScale;
				int scaledWidth = (int) (origBitmap.getWidth() * scale);
				int scaledHeight = (int) (origBitmap.getHeight() * scale);
				int left = (resultBitmap.getWidth() - scaledWidth) / 2;
				int top = (resultBitmap.getHeight() - scaledHeight) / 2;
				Rect dstRect = new Rect(left, top, left + scaledWidth, top + scaledHeight);
				canvas.drawBitmap(origBitmap, null, dstRect, paint);
				outputBitmap = resultBitmap;
				return;
			}
			else
			{
				// Custom image could not be loaded, fall back to the standard image
				AppPreferences.getInstance().setStandbyImageType(context, 0);
				standbyType = 0;
			}
		}


		// Create a surface for drawing
		IEU_Resolution res = ProjectorManager.getInstance().getResolution();
		Bitmap output = Bitmap.createBitmap(res.width(), res.height(), Bitmap.Config.ARGB_8888);
		// Associate a canvas with the surface
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		if(standbyType == 0)
		{
			// Compute Scale
			float xScale = (float) res.width() / 1920;
			float yScale = (float) res.height() / 1080;
			// Logo size uses the uniform scale so its aspect is kept, while its centre uses
			// separate x and y scales. Example at 960x540: scale 0.5, logo 697x344 centred at
			// (466, 303), rect 117,131 to 814,475.
			float scale = Math.min(xScale, yScale);

			// Calculate rectangle for logo
			float logoWidth = (float) Math.ceil(1394.0f * scale);
			float logoHeight = (float) Math.ceil(688.0f * scale);
			float logoCX = (float) Math.ceil(xScale * 932.0f);
			float logoCY = (float) Math.ceil(yScale * 606.0f);
			Rect logoRect = new Rect((int) (logoCX - (logoWidth / 2)), (int) (logoCY - (logoHeight / 2)), (int) (logoCX + (logoWidth / 2)), (int) (logoCY + (logoHeight / 2)));

			// Calculate rectangle for bottom information
			int infoOrigWidth = 734;
			int infoOrigHeight = 35;
			int infoOrigLeft = 238;
			int infoOrigBottom = 19;
			// The info strip is 734x35, 19px above the bottom edge. The fixed left and right given
			// here are replaced at once to align it with the logo's left edge.
			Rect infoRect = new Rect(infoOrigLeft, res.height() - infoOrigHeight - infoOrigBottom, 972, res.height() - infoOrigBottom);
			infoRect.left = logoRect.left;
			infoRect.right = logoRect.left + infoOrigWidth;
			// Adjust width if it is too big
			if(infoOrigWidth > logoRect.width())
			{
				// The strip is shrunk to be no wider than the logo, and its height shrinks by the
				// same factor. Example at 960x540: logo width 697, factor about 0.95, strip about
				// 697 wide and 33 high.
				float newScale = (float) logoRect.width() / (float) infoOrigWidth;
				infoRect.right = infoRect.left + ((int) (infoOrigWidth * newScale));
				infoRect.bottom = res.height() - infoOrigHeight - infoOrigBottom + ((int) (newScale * infoOrigHeight));
			}

			// Calculate rect for right notice message
			int messageOrigWidth = 187;
			int messageOrigHeight = 53;
			int messageOrigRight = 62;
			int messageOrigTop = 50;

			// The notice message is 187x53, 62px from the right and 50px from the top, and is not
			// scaled with resolution.
			Rect messageRect = new Rect(res.width() - messageOrigWidth - messageOrigRight, messageOrigTop, res.width() - messageOrigRight, messageOrigTop + messageOrigHeight);
			// Re-size message to fit resolution if extremely small
			if(res.width() < 1280)
			{
				// Below 1280 wide it becomes 142x41, keeping the same right and top margins.
				int messageWidth = (int) Math.ceil(141.66666f);
				int messageHeight = (int) Math.ceil(40.15151f);
				messageRect.left = res.width() - messageWidth - messageOrigRight;
				messageRect.right = res.width() - messageOrigRight;
				messageRect.bottom = messageOrigTop + messageHeight;
			}


			// Paint backgrounds
			// Draw background image over the whole bitmap
			canvas.drawBitmap(standbyBitmap, null, new Rect(0, 0, res.width(), res.height()), paint);

			// Message and info are left out below 640x400, but the background and logo are always
			// drawn.
			if(res.width() >= 640 && res.height() >= 400)
			{
				canvas.drawBitmap(standbyMessageBitmap, null, messageRect, paint);
				canvas.drawBitmap(standbyInfoBitmap, null, infoRect, paint);
			}

			// Paint Logo
			canvas.drawBitmap(standbyLogoBitmap, null, logoRect, paint);
		}
		else if(standbyType == 1)
		{
			canvas.drawColor(Color.BLUE);
		}
		else if(standbyType == 2)
		{
			canvas.drawColor(Color.BLACK);
		}

		// Save as bitmap to be used when in standby mode
		outputBitmap = output;
	}
}
