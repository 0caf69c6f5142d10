package com.talsafen.content.engine;

import android.text.TextUtils;

/**
 * Version and base URL of a downloadable item, as given by the Version and BaseURL tags.
 */
public class VersionAndURL {
	private String version;
	private String url;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** True while neither a version nor a URL is set. */
	public boolean isEmpty() {
		return TextUtils.isEmpty(version) && TextUtils.isEmpty(url);
	}
}
