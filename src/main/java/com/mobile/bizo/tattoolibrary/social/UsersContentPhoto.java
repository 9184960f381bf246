package com.mobile.bizo.tattoolibrary.social;

import com.mobile.bizo.tattoolibrary.AppResources;

public class UsersContentPhoto {
	/**
	 * Each issue carries an explicit issueId, so reordering the constants does not change the id
	 * that is stored.
	 */
	public static enum ReportIssue {
		VIOLENCE(0, AppResources.StringIds.users_content_report_issue_violence), 
		RIGHTS(1, AppResources.StringIds.users_content_report_issue_rights), 
		SEX(2, AppResources.StringIds.users_content_report_issue_sex), 
		ABUSE(3, AppResources.StringIds.users_content_report_issue_abuse), 
		HARMFUL(4, AppResources.StringIds.users_content_report_issue_harmful),
		CHILD(5, AppResources.StringIds.users_content_report_issue_child),
		SPAM(6, AppResources.StringIds.users_content_report_issue_spam);		
		
		public final int nameResId;
		public final int issueId;
		
		/**
		 * The arguments are issueId then nameResId, the reverse of the field declaration order.
		 */
		private ReportIssue(int issueId, int nameResId) {
			this.issueId = issueId;
			this.nameResId = nameResId;
		}
	}
		
	private int id;
	private String photoUrl;
	private String title;
	private int photoCount;
	private int likeCount;
	private boolean verified;
	private boolean own;
	private boolean favorite;
	private String fullName;
	private boolean visible;
	private int rank;
	private boolean reported;
	private boolean liked;
	private boolean approved;
	
	/**
	 * The parameter order differs from the field order, with likeCount before photoCount and the
	 * flags mixed in, so call sites must match positions carefully.
	 */
	public UsersContentPhoto(int id, String photoUrl, String title, int likeCount, int photoCount, boolean verified,
							 String fullName, boolean own, boolean visible, int rank, boolean approved, boolean liked, boolean reported,
							 boolean favorite) {
		this.id = id;
		this.photoUrl = photoUrl;
		this.title = title;
		this.likeCount = likeCount;
		this.photoCount = photoCount;
		this.verified = verified;
		this.fullName = fullName;
		this.own = own;
		this.visible = visible;
		this.rank = rank;
		this.approved = approved;
		this.liked = liked;
		this.reported = reported;
		this.favorite = favorite;
	}

	/**
	 * This constructor fills visible, approved, liked and reported with false and rank with 0.
	 */
	public UsersContentPhoto(int id, String photoUrl, String title, int likeCount, int photoCount, boolean verified,
			String fullName, boolean own, boolean favorite) {
		this(id, photoUrl, title, likeCount, photoCount, verified, fullName, own, false, 0, false, false, false, favorite);
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public int getId() {
		return id;
	}
	
	public int getPhotoCount() {
		return photoCount;
	}

	public String getTitle() {
		return title;
	}
	
	/**
	 * Returns null only when fullName is null. A blank or all-space name yields "". A leading
	 * space also yields "", for example " Ann Lee" splits to ["", "Ann", "Lee"].
	 */
	public String getFirstName() {
		if(fullName == null) {
			return null;
		}
		String[] names = fullName.split(" ");
		// An all-space name such as "  " splits to an empty array, because trailing empty strings
		// are dropped, so the length check is needed.
		String result = names.length > 0 ? names[0] : "";
		return result;
	}

	public String getFullName() {
		return fullName;
	}
	
	public int getRank() {
		return rank;
	}

	public boolean isOwn() {
		return own;
	}
	
	public boolean isFavorite() {
		return favorite;
	}
	
	public boolean isVerified() {
		return verified;
	}
	
	public boolean isReported() {
		return reported;
	}
	
	public boolean isLiked() {
		return liked;
	}
	
	public boolean isApproved() {
		return approved;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
