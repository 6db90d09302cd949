/*
 * A mutable bean for one report: the program id and version, plus the list of collected counter
 * elements.
 */
package com.mividor.adsvc.events.std;

import java.util.List;

/**
 * The elements a program collected, sent as one event with the program's id and version.
 */
public class SubsystemEvent {
	private String appId;
	private String appVersion;
	/**
	 * The list is stored as given, so changes the caller makes to it afterwards show up in this
	 * event.
	 */
	private List<SubsystemEventElement> elems;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public List<SubsystemEventElement> getElems() {
		return elems;
	}

	public void setElems(List<SubsystemEventElement> elems) {
		this.elems = elems;
	}
}
