package com.ralrolor.mobihelp;

/**
 * The helpdesk server (its domain, with protocol) and this app's credentials on it.
 */
public class MobihelpConfig {

	private final String domain;
	private final String appId;
	private final String appSecret;

	public MobihelpConfig(String domain, String appId, String appSecret) {
		this.domain = domain;
		this.appId = appId;
		this.appSecret = appSecret;
	}

	public String getDomain() {
		return domain;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppSecret() {
		return appSecret;
	}
}
