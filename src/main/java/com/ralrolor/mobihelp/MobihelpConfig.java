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

	public String a() {
		return domain;
	}

	public String b() {
		return appId;
	}

	public String c() {
		return appSecret;
	}
}
