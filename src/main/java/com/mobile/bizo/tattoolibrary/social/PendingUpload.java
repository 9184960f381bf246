/*
 * Carries one queued upload as SocialPoster builds it: the author's plain name, the photo's key
 * name, the chosen category id, the photo's location on the device, and the accepted and uploaded
 * flags.
 */
package com.mobile.bizo.tattoolibrary.social;

import com.mobile.bizo.common.HashHelper;

/**
 * A photo waiting in the Upload table to be sent to the server.
 */
public class PendingUpload {
	private String author;
	private String name;
	private int categoryId;
	private String localPath;
	/**
	 * True for photos the app made; SocialPoster passes it straight through from publishPhoto.
	 */
	private boolean accepted;
	private boolean uploaded;

	/**
	 * localPath is the photo's Uri as text.
	 */
	public PendingUpload(String author, String name, int categoryId, String localPath, boolean accepted, boolean uploaded) {
		this.author = author;
		this.name = name;
		this.categoryId = categoryId;
		this.localPath = localPath;
		this.accepted = accepted;
		this.uploaded = uploaded;
	}

	public String getAuthor() {
		return author;
	}

	/**
	 * The server knows an author by this hash, as the photos' AuthorHash.
	 */
	public String getAuthorHash() {
		// The hash is computed anew on every call, so it always follows the stored name.
		return HashHelper.calculateSHA256(author);
	}

	public String getName() {
		return name;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getLocalPath() {
		return localPath;
	}

	public boolean isAccepted() {
		return accepted;
	}
}
