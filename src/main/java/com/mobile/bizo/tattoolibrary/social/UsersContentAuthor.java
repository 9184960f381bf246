/*
 * Immutable, serializable record of one author as the server returns it. It also offers a display
 * name with an email-domain suffix stripped.
 */
package com.mobile.bizo.tattoolibrary.social;

import java.io.Serializable;

public class UsersContentAuthor implements Serializable {
	private static final long serialVersionUID = 1L;

	private int rank;
	private String name;
	private String photoUri;
	private int allLikesCount;
	private String authorHash;
	private boolean me;

	/**
	 * fetchAuthor builds authors with rank -1 and me false, while ranking results carry the
	 * server's rank and me flag.
	 */
	public UsersContentAuthor(int rank, String name, String photoUri, int allLikesCount, String authorHash, boolean me) {
		super();
		this.rank = rank;
		this.name = name;
		this.photoUri = photoUri;
		this.allLikesCount = allLikesCount;
		this.authorHash = authorHash;
		this.me = me;
	}

	public int getAllLikesCount() {
		return allLikesCount;
	}

	public String getAuthorHash() {
		return authorHash;
	}

	public String getDisplayName() {
		// Removes every case-insensitive match of '@', optional spaces, g or q, 'ma', two letters
		// from i, l or f, spaces and dots, then 'com'. For example, "Ann@ qmafl .com" becomes
		// "Ann". A null name stays null.
		return (name == null)? name : name.replaceAll("(?i)@( )*[gq]ma[ilf][ilf]( )*(\\.)*( )*com", "");
	}
	
	public String getName() {
		return name;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public int getRank() {
		return rank;
	}
	
	public boolean isMe() {
		return me;
	}
	
}
