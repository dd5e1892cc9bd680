package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Element;

/**
 * Maps one performance day: the required date, altdate and weekday strings, plus a required times
 * element whose inline entries getTimes unwraps into a list.
 */
public class SkPerformance {

	  @Element(name="date")
	  private String date;
	  
	  @Element(name="altdate")
	  private String altdate;
	  
	  @Element(name="weekday")
	  private String weekday;
	 
	  @Element(name="times")
	  private SkPerformanceTimes times;
	 
	  public List<SkPerformanceTime> getTimes() {
		  return times.getTimes();
	  }
	  public String getAltdate(){
		  return altdate;
	  }
	  
	  public String getDate(){
		  return date;
	  }
	  
	  public String getWeekday(){
		  return weekday;
	  }
}
