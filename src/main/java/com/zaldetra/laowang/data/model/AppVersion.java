/*
 * Holds app version metadata as public fields and exposes some of them through getters, a few of
 * which convert types.
 */
package com.zaldetra.laowang.data.model;

public class AppVersion {

	public String name;
	public String version;
	public String versionShort;
	public String build;
	public String installUrl;
	public String direct_install_url;
	public String update_url;
	public String changelog;
	public Long update_at;

	public String getVersionName() {
		return versionShort;
	}

	public long getVersionCode() {
		// Parses build as an int and widens it to long; a null or non-numeric build throws
		// NumberFormatException.
		return Integer.parseInt(build);
	}

	public String getChangeLog() {
		return changelog;
	}

	public long getUpdateAt() {
		// Unboxes update_at, so a null value throws NullPointerException.
		return update_at;
	}

	public String getDirectInstallUrl() {
		return direct_install_url;
	}

	public String getUpdateUrl() {
		// Returns installUrl, while getAppFirUrl below returns update_url.
		return installUrl;
	}

	public String getAppFirUrl() {
		return update_url;
	}

	public class binary {
		public Long fsize;
	}
}
