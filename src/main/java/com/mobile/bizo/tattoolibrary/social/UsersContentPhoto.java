package com.mobile.bizo.tattoolibrary.social;

import com.mobile.bizo.tattoolibrary.R;

public class UsersContentPhoto {
	/**
	 * Each issue carries an explicit issueId, so reordering the constants does not change the id
	 * that is stored.
	 */
	public static enum ReportIssue {
		VIOLENCE(0, R.string.users_content_report_issue_violence), 
		RIGHTS(1, R.string.users_content_report_issue_rights), 
		SEX(2, R.string.users_content_report_issue_sex), 
		ABUSE(3, R.string.users_content_report_issue_abuse), 
		HARMFUL(4, R.string.users_content_report_issue_harmful),
		CHILD(5, R.string.users_content_report_issue_child),
		SPAM(6, R.string.users_content_report_issue_spam);		
		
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
	private String authorHash;
	private String name;
	private int likesCount;
	private int categoryId;
	private boolean important;
	private boolean blocked;
	private boolean deleted;
	private String publishDatetime;
	private boolean reported;
	private int reportIssue;
	private boolean likeSent;
	private boolean liked;
	private boolean reportSent;
	
	/**
	 * The parameters follow the column order of the Photos table, not the field order.
	 */
	public UsersContentPhoto(int id, String authorHash, String name, int categoryId, int likesCount, boolean important,
							 String publishDatetime, boolean blocked, boolean reported, int reportIssue, boolean reportSent, boolean liked, boolean likeSent,
							 boolean deleted) {
		this.id = id;
		this.authorHash = authorHash;
		this.name = name;
		this.categoryId = categoryId;
		this.likesCount = likesCount;
		this.important = important;
		this.publishDatetime = publishDatetime;
		this.blocked = blocked;
		this.reported = reported;
		this.reportIssue = reportIssue;
		this.reportSent = reportSent;
		this.liked = liked;
		this.likeSent = likeSent;
		this.deleted = deleted;
	}

	/**
	 * This constructor fills reported, reportSent, liked and likeSent with false and reportIssue
	 * with 0.
	 */
	public UsersContentPhoto(int id, String authorHash, String name, int categoryId, int likesCount, boolean important,
			String publishDatetime, boolean blocked, boolean deleted) {
		this(id, authorHash, name, categoryId, likesCount, important, publishDatetime, blocked, false, 0, false, false, false, deleted);
	}

	public String getAuthorHash() {
		return authorHash;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public int getId() {
		return id;
	}
	
	public int getLikesCount() {
		return likesCount;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * The date part of publishDatetime, the text before its first space. Returns null only when
	 * publishDatetime is null.
	 */
	public String getPublishDate() {
		if(publishDatetime == null) {
			return null;
		}
		String[] parts = publishDatetime.split(" ");
		// An all-space value such as "  " splits to an empty array, because trailing empty strings
		// are dropped, so the length check is needed.
		String result = parts.length > 0 ? parts[0] : "";
		return result;
	}

	public String getPublishDatetime() {
		return publishDatetime;
	}
	
	public int getReportIssue() {
		return reportIssue;
	}

	public boolean isBlocked() {
		return blocked;
	}
	
	public boolean isDeleted() {
		return deleted;
	}
	
	public boolean isImportant() {
		return important;
	}
	
	public boolean isLikeSent() {
		return likeSent;
	}
	
	public boolean isLiked() {
		return liked;
	}
	
	public boolean isReportSent() {
		return reportSent;
	}
	
	public boolean isReported() {
		return reported;
	}
	
	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public void setReported(boolean reported) {
		this.reported = reported;
	}
}
