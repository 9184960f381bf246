/*
 * Downloads pictures one at a time on a single background thread, taking them from a double-ended
 * queue that callers fill at either end. The worker loop runs until stop is called. It reports
 * invalid pictures, or pictures not MISSING or STALE, as failures. Other pictures are downloaded
 * into a temporary file beside the target, which then replaces the target, and the listener is
 * told whether it succeeded.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.mobile.bizo.common.NetHelper;

import java.io.File;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class PictureDownloadQueue {
	public interface DownloadListener {
		public void onDownloadFinished(FilePicture picture, boolean succed);
	}
	
	protected Context context;
	protected BlockingDeque<FilePicture> queue;
	protected ScheduledExecutorService executor;
	/**
	 * Called on the worker thread, not the thread that enqueued the picture.
	 */
	protected DownloadListener listener;
	protected AtomicBoolean stopped = new AtomicBoolean(false);
	
	public PictureDownloadQueue(Context context) {
		this.context = context;
		
		queue = new LinkedBlockingDeque<FilePicture>();
		
		executor = Executors.newSingleThreadScheduledExecutor();
		executor.submit(new Runnable() {
			
			@Override
			public void run() {
				while(stopped.get() == false) {
					FilePicture picture = null;
					try {
						// The timed poll lets the loop recheck the stopped flag at least every 500
						// ms, even while the queue is empty.
						picture = queue.poll(500, TimeUnit.MILLISECONDS);
					} catch (Exception e) {}
					
					if(picture == null)
						continue;
					
					FilePicture.UpToDateResult result = picture.getUpToDateResult(context);
					boolean filePictureValid = !TextUtils.isEmpty(picture.getUrl()) && picture.getFile() != null;
					
					if(!filePictureValid || !(result == FilePicture.UpToDateResult.MISSING || result == FilePicture.UpToDateResult.STALE)) {
						if(listener != null)
							listener.onDownloadFinished(picture, false);
						continue;
					}
					
					File file = picture.getFile();
					File tempFile;
					file.getParentFile().mkdirs();
					
					// Downloading into a tmp1_ sibling leaves the existing file intact until the
					// download completes, and a failure deletes only the temporary file.
					tempFile = new File(file.getParentFile(), "tmp1_" + file.getName());
					boolean downloadFailed = false;
					try {
						tempFile = NetHelper.download(context, Uri.parse(picture.getUrl()), tempFile);
					} catch (Exception e) {
						downloadFailed = true;
					}
					
					if(downloadFailed) {
						tempFile.delete();
						
						if(listener != null)
							listener.onDownloadFinished(picture, false);
						continue;
					}
					
					file.delete();
					tempFile.renameTo(file);
					
					if(listener != null)
						listener.onDownloadFinished(picture, true);
				}
			}
		});
	}
	
	public void enqueue(FilePicture picture) {
		// Removing first keeps each picture in the queue once, so enqueueing it again moves it
		// instead of duplicating it.
		remove(picture);
		queue.addLast(picture);
	}
	
	public void enqueueFirst(FilePicture picture) {
		remove(picture);
		queue.addFirst(picture);
	}
	
	public void clear() {
		queue.clear();
	}
	
	/**
	 * Shutdown alone does not end the running loop. The flag makes it exit within one poll
	 * interval, after any download in progress finishes.
	 */
	public void stop() {
		try {
			executor.shutdown();
		} catch (Exception e) {}
		stopped.set(true);
	}
	
	public DownloadListener getListener() {
		return listener;
	}

	public void remove(FilePicture picture) {
		queue.remove(picture);
	}
	
	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}
	
}
