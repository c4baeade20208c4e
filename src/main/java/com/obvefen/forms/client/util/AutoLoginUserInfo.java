package com.obvefen.forms.client.util;

import java.io.Serializable;

/**
 * What the server tells of a signed-in session (FormsService.getAutoLoginUserInfo).
 */
public class AutoLoginUserInfo implements Serializable {

	/**
	 * Fixed, so serialized instances stay readable while the fields keep their names and types.
	 */
	private static final long serialVersionUID = 1L;

	/** The api key that links handed to a browser carry. */
	public String apiKey;
	public boolean designer;
	public String tenantId;
	public String userId;
	public String securityManagerName;
	public String edition;
	public String version;
	public String revision;
	/**
	 * A primitive, so a missing value reads as 0, not null.
	 */
	public int maxUsers;
	public int maxNamedUsers;
}
