/*
 * Holds one child app's numeric id, its display title and an ordering key; orderBy can be set but
 * has no getter here.
 */
package com.miretra.api;

/**
 * One child app (festival) as the choice screen lists it.
 */
public class Event {

	private int		id;
	private String	title;
	private String	orderBy;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
}
