package com.welbelix.sync.contacts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;

/**
 * Loads bitmaps on background tasks into ImageViews, showing a loading bitmap meanwhile, sharing
 * an optional BitmapCache, and able to hold loads back with setPauseWork.
 */
public abstract class ImageWorker {
	private boolean fadeIn = true;
	private Bitmap loadingBitmap;
	private int imageSize;
	private Resources resources;
	private BitmapCache cache;
	private boolean pauseWork = false;
	private final Object pauseWorkLock = new Object();

	protected ImageWorker( Context context, int imageSize ) {
		this.resources = context.getResources();
		this.imageSize = imageSize;
	}

	/**
	 * Calculate an inSampleSize for use in a {@link BitmapFactory.Options}
	 * object when decoding bitmaps using the decode* methods from
	 * {@link BitmapFactory}. This implementation starts from the smaller of
	 * the height and width ratios and raises it until the decoded bitmap has
	 * no more than twice the requested number of pixels.
	 * 
	 * @param options
	 *            An options object with out* params already populated (run
	 *            through a decode* method with inJustDecodeBounds==true
	 * @param reqWidth
	 *            The requested width of the resulting bitmap
	 * @param reqHeight
	 *            The requested height of the resulting bitmap
	 * @return The value to be used for inSampleSize
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight ) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image no larger than requested in either dimension is decoded at full size. reqWidth
		// and reqHeight are expected to be positive.
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round( ( float ) height / ( float ) reqHeight );
			final int widthRatio = Math.round( ( float ) width / ( float ) reqWidth );

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into memory. So we should be more
			// aggressive with sample down the image (=larger inSampleSize)

			final float totalPixels = width * height;

			// Anything more than 2x the requested pixels we'll sample down
			// further
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			// Example: 4000x1000 with 200x200 requested starts at min(20, 5) = 5; 4,000,000 / 25 =
			// 160,000 exceeds the 80,000 cap, and the loop stops at 8 (62,500).
			while ( totalPixels / ( inSampleSize * inSampleSize ) > totalReqPixelsCap ) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

	/**
	 * Decode and sample down a bitmap from a file descriptor to the requested
	 * width and height.
	 * 
	 * @param fileDescriptor
	 *            The file descriptor to read from
	 * @param reqWidth
	 *            The requested width of the resulting bitmap
	 * @param reqHeight
	 *            The requested height of the resulting bitmap
	 * @return A bitmap sampled down from the original with the same aspect
	 *         ratio
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass allocates no pixels and just fills outWidth and outHeight for
		// calculateInSampleSize.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor( fileDescriptor, null, options );
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize( options, reqWidth,
				reqHeight );
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor( fileDescriptor, null, options );
	}
	
	/**
	 * Cross-fades over 200 ms; the current drawable, usually the loading bitmap, moves to the
	 * background so it stays visible under the fade.
	 */
	private void fadeInBitmap(ImageView imageView, Bitmap bitmap ) {
		if (fadeIn) {
			// Transition drawable with a transparent drawable and the final bitmap
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(resources, bitmap) });
			// Set background to loading bitmap
			imageView.setBackgroundDrawable( imageView.getDrawable() );
			imageView.setImageDrawable( td );
			td.startTransition( 200 );
		} else {
			imageView.setImageBitmap( bitmap );
		}
	}

	/**
	 * Marks an ImageView with the task loading into it. The weak reference lets the drawable
	 * outlive the task without keeping it reachable.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask ) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Null when the view is null, shows no AsyncDrawable, or its task has been collected.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView ) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;

				return asyncDrawable.getBitmapWorkerTask();
			}
		}

		return null;
	}

	/**
	 * True when a new load should start. A task for other data is cancelled; a task whose data is
	 * still null (data is set only once loading starts) counts as other data. False when the same
	 * data is already loading.
	 */
	public static boolean cancelPotentialWork(Object data, ImageView imageView ) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask( imageView );

		if (bitmapWorkerTask != null) {
			final Object bitmapData = bitmapWorkerTask.data;
			if (bitmapData == null || !bitmapData.equals( data )) {
				bitmapWorkerTask.cancel(true);
			} else {
				return false;
			}
		}

		return true;
	}

	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private Object data;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView ) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		/**
		 * Returns the view only while it still shows this task's drawable; once the view has been
		 * given another load, this task's result is dropped.
		 */
		private ImageView getAttachedImageView() {
			ImageView imageView = imageViewReference.get();
			BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask( imageView );

			if (this == bitmapWorkerTask) {
				return imageView;
			}
			return null;
		}

		/**
		 * Background processing.
		 */
		protected Bitmap loadBitmap(Object... params ) {
			data = params[0];
			final String dataString = String.valueOf(data);
			Bitmap bitmap = null;

			// Blocks while paused. An interrupt from cancel(true) lands in the catch, and the loop
			// then exits on isCancelled.
			synchronized (pauseWorkLock) {
				while (pauseWork && !isCancelled()) {
					try {
						pauseWorkLock.wait();
					} catch (InterruptedException e) {
						// DO nothing
					}
				}
			}
			// Skips the costly processBitmap when cancelled or when the view has moved on.
			if (!isCancelled() && getAttachedImageView() != null) {
				bitmap = processBitmap( params[0] );
			}
			// A processed bitmap is cached even if the view has moved on, so a later load of the
			// same data hits the cache.
			if (bitmap != null && cache != null) {
				cache.putBitmap(dataString, bitmap);
			}
			return bitmap;
		}

		protected void displayBitmap(Bitmap bitmap ) {
			// Results of cancelled tasks are never displayed.
			if (isCancelled()) {
				bitmap = null;
			}

			final ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) {
				fadeInBitmap(imageView, bitmap);
			}
		}
		@Override
		protected Bitmap doInBackground(Object... params ) {
			return loadBitmap(params);
		}
		/**
		 * Once the image is processed, associates it to the imageView
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap ) {
			displayBitmap(bitmap);
		}
		@Override
		protected void onCancelled(Bitmap bitmap ) {
			finishCancelled(bitmap);
		}
		
		/**
		 * Wakes waiting loaders so they re-check; any still paused and not cancelled wait again.
		 */
		protected void finishCancelled(Bitmap bitmap ) {
			super.onCancelled(bitmap);
			synchronized (pauseWorkLock) {
				pauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Subclasses should override this to define any processing work that must
	 * happen to produce the final bitmap. This will be executed in a background
	 * thread and be long running. For example, you could resize a large bitmap
	 * here, or pull down an image from the network.
	 * 
	 * @param data
	 *            The data to identify which image to process, as provided by
	 *            {@link ImageWorker#loadImage(Object, android.widget.ImageView)}
	 * @return The processed bitmap
	 */
	protected abstract Bitmap processBitmap(Object data );

	/**
	 * @return The image size given to this worker
	 */
	public int getImageSize() {
		return imageSize;
	}

	public void setLoadingImage(int resId ) {
		loadingBitmap = BitmapFactory.decodeResource( resources, resId );
	}

	/**
	 * Adds an {@link BitmapCache} to this worker in a retained fragment.
	 * 
	 * @param fragmentManager
	 * 
	 * @param percent
	 *            The share of the maximum memory to use for the image cache.
	 */
	public void setImageCache(FragmentManager fragmentManager, float percent ) {
		cache = BitmapCache.getInstance( fragmentManager, percent );
	}

	/**
	 * Null data shows the loading bitmap and starts no task. A cache hit is set at once on the
	 * calling thread.
	 */
	public void loadImage(Object data, ImageView imageView ) {
		if (data == null) {
			imageView.setImageBitmap( loadingBitmap );
			return;
		}

		Bitmap bitmap = null;

		if (cache != null) {
			bitmap = cache.getBitmap( String.valueOf( data ) );
		}
		if (bitmap != null) {
			imageView.setImageBitmap( bitmap );
		} else if (cancelPotentialWork( data, imageView )) {
			final BitmapWorkerTask task = new BitmapWorkerTask( imageView );
			final AsyncDrawable asyncDrawable = new AsyncDrawable( resources,
					loadingBitmap, task );
			// The AsyncDrawable must be on the view before execute, because the task finds its
			// view through it.
			imageView.setImageDrawable( asyncDrawable );
			
			task.execute( data );
		}
	}

	/**
	 * Setting false wakes every waiting task; setting true holds back only tasks that have not yet
	 * passed the wait loop.
	 */
	public void setPauseWork(boolean pauseWork ) {
		synchronized (pauseWorkLock) {
			this.pauseWork = pauseWork;
			if (!this.pauseWork) {
				pauseWorkLock.notifyAll();
			}
		}
	}
}
