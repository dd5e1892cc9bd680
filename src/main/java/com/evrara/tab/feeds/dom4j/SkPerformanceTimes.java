/*
 * Binds the inline time children of a times element into a list of SkPerformanceTime.
 */
package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class SkPerformanceTimes {
	  @ElementList(entry = "time", inline = true)
	  private List<SkPerformanceTime> times;
	  
	  public List<SkPerformanceTime> getTimes(){
		  return times;
	  }
}
