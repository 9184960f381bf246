/*
 * Holds one users' content category as its server id and display name; an upload stores the id.
 */
package com.mobile.bizo.tattoolibrary.social;

public class Category {
	private int id;
	private String name;

	public Category(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The category spinner shows this text.
	 */
	@Override
	public String toString() {
		return name;
	}
}
