package com.mobile.bizo.tattoolibrary;

/**
 * What a notification scheduled under a remote config key shows: its title and text, read from
 * that key's value when the notification is due.
 */
public class NotificationData {

	public final String configKey;
	public final String title;
	public final String text;

	public NotificationData(String configKey, String title, String text) {
		this.configKey = configKey;
		this.title = title;
		this.text = text;
	}
}
