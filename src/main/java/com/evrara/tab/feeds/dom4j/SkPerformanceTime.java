/*
 * Maps one show time entry. The screen, show_time, uid, remote and show_num elements are required,
 * so a missing one fails parsing, while prestige and isreserved may be absent and stay null. All
 * values are kept as strings.
 */
package com.evrara.tab.feeds.dom4j;

import org.simpleframework.xml.Element;

public class SkPerformanceTime {
	
	@Element(name="screen")
	private String screen;
	
	@Element(name="show_time")
	private String showTime;
	
	@Element(name="uid")
	private String uid;
	
	@Element(name="prestige", required=false)
	private String prestige;
	
	@Element(name="remote")
	private String remote;
	
	@Element(name="isreserved", required=false)
	private String isreserved;
	
	@Element(name="show_num")
	private String showNum;

	public String getUid(){
		return uid;
	}
	public String getShowTime(){
		return showTime;
	}
	public String getScreen() {
		return screen;
	}
	public String getPrestige() {
		return prestige;
	}
	public String getRemote() {
		return remote;
	}
	public String getIsreserved() {
		return isreserved;
	}
	public String getShowNum() {
		return showNum;
	}
}
