package com.obvefen.forms.client;

import com.google.gdata.data.BaseFeed;

import java.net.URL;

/**
 * The pending flow steps (tasks) of the signed-in user.
 */
public class TaskFeed extends BaseFeed<TaskFeed, TaskEntry> {

	public TaskFeed() {
		// Registers TaskEntry so the parser builds each entry as that class.
		super(TaskEntry.class);
	}

	public static URL getFeedURL(URL tenantUrl) {
		return Atom.url(tenantUrl, "api/tasks");
	}
}
