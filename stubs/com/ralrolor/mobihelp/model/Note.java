package com.ralrolor.mobihelp.model;

/** Part of the help-desk SDK stand-in: one note (message) of a ticket's conversation. */
public class Note {

	public final String id;
	public final String body;
	public final String imageUri;
	public final long created;

	public Note(String id, String body, String imageUri, long created) {
		this.id = id;
		this.body = body;
		this.imageUri = imageUri;
		this.created = created;
	}
}
