package com.esri.core.internal.tasks.ags;

import java.util.List;

/**
 * The user names of a portal group: its administrators and its members.
 */
public class GroupUsers {

	private final List<String> admins;
	private final List<String> users;

	public GroupUsers(List<String> admins, List<String> users) {
		// Both lists are kept as given, not copied, so later changes to them show here.
		this.admins = admins;
		this.users = users;
	}

	public List<String> getAdmins() {
		return admins;
	}

	public List<String> getUsers() {
		return users;
	}

	@Override
	public String toString() {
		return "GroupUsers [admins=" + admins + ", users=" + users + "]";
	}
}
