/*
 * Carries a photo id and its author's plain name; the hash the server matches is computed from
 * that name on each call.
 */
package com.mobile.bizo.tattoolibrary.social;

import com.mobile.bizo.common.HashHelper;

/**
 * A photo of the local author waiting in the Remove table to be deleted on the server.
 */
public class PendingDeletion {
	private int id;
	private String author;
	private boolean deleted;

	/**
	 * A new entry starts out not deleted.
	 */
	public PendingDeletion(int id, String author) {
		this(id, author, false);
	}

	public PendingDeletion(int id, String author, boolean deleted) {
		this.id = id;
		this.author = author;
		this.deleted = deleted;
	}

	public int getId() {
		return id;
	}

	public String getAuthor() {
		return author;
	}

	/**
	 * The server knows an author by this hash, as the photos' AuthorHash.
	 */
	public String getAuthorHash() {
		return HashHelper.calculateSHA256(author);
	}
}
