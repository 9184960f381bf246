/*
 * Full-screen dialog that builds its layout in code and steps through the given pages. onCreate
 * creates the views and shows page current. showPage fills the views from a Page and starts or
 * hides the video. The button's listener moves current forward until the last page, then dismisses
 * the dialog. The video is stopped on every page change and in onStop, so playback ends with its
 * page or with the dialog.
 */
package com.mobile.bizo.common;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * First-launch pages, one at a time: an image (with a looping video over it when the page has one), a title and a
 * subtitle. The button moves to the next page and closes the dialog on the last one.
 */
public class OnboardingDialog extends Dialog {

	/**
	 * Holds resource ids only; they are resolved when the page is shown.
	 */
	public static class Page {
		protected final int imageResId;
		protected final int videoResId;
		protected final int titleResId;
		protected final int subtitleResId;

		/**
		 * @param videoResId a raw resource, or 0 for an image-only page
		 */
		public Page(int imageResId, int videoResId, int titleResId, int subtitleResId) {
			this.imageResId = imageResId;
			this.videoResId = videoResId;
			this.titleResId = titleResId;
			this.subtitleResId = subtitleResId;
		}
	}

	protected final Page[] pages;
	/**
	 * The index of the page on screen; it starts at 0, so the first page appears on create.
	 */
	protected int current;
	protected ImageView image;
	protected VideoView video;
	protected TextView title;
	protected TextView subtitle;
	protected Button next;

	public OnboardingDialog(Activity activity, Page[] pages) {
		super(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
		this.pages = pages;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);

		FrameLayout media = new FrameLayout(getContext());
		image = new ImageView(getContext());
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		video = new VideoView(getContext());
		media.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The video is added after the image, so it is drawn on top of it inside the frame.
		media.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// Height 0 with weight 1 gives the media all the height that the texts and the button
		// leave.
		root.addView(media, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		title = new TextView(getContext());
		title.setTextSize(22);
		title.setGravity(Gravity.CENTER);
		root.addView(title);
		subtitle = new TextView(getContext());
		subtitle.setTextSize(16);
		subtitle.setGravity(Gravity.CENTER);
		root.addView(subtitle);
		next = new Button(getContext());
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (current + 1 < pages.length) {
					showPage(current + 1);
				} else {
					dismiss();
				}
			}
		});
		root.addView(next);
		setContentView(root);
		// pages must hold at least one page, since this indexes pages[0] on the first show.
		showPage(current);
	}

	protected void showPage(int index) {
		current = index;
		Page page = pages[index];
		image.setImageResource(page.imageResId);
		title.setText(page.titleResId);
		subtitle.setText(page.subtitleResId);
		// The last page's button shows the platform's OK text instead of Next.
		next.setText(index + 1 < pages.length ? "Next" : getContext().getString(android.R.string.ok));
		// Stops the previous page's video before a new one is set or the view is hidden.
		video.stopPlayback();
		if (page.videoResId != 0) {
			video.setVisibility(View.VISIBLE);
			video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// The MediaPlayer is only reachable in this callback, so looping is turned on
					// once it is prepared.
					mp.setLooping(true);
				}
			});
			// A raw resource is addressed by its numeric id through an android.resource uri on the
			// app's own package.
			video.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + page.videoResId));
			video.start();
		} else {
			video.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStop() {
		video.stopPlayback();
		super.onStop();
	}
}
