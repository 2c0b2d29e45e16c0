// Stand-in for UserVoice's Config (not served): the feedback site, forum and user.
package com.uservoice.uservoicesdk;

public class Config {
	private final String site;
	private int forumId;
	private String email;

	public Config(String site) {
		this.site = site;
	}

	public String getSite() {
		return site;
	}

	public void setForumId(int forumId) {
		this.forumId = forumId;
	}

	public int getForumId() {
		return forumId;
	}

	/**
	 * Keeps only the email; id and name are dropped.
	 */
	public void identifyUser(String id, String name, String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}
}
