/*
 * Binds the inline performance children of an item element into a list of SkPerformance.
 */
package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class SkPerformances {
	  @ElementList(entry = "performance", inline = true)
	  private List<SkPerformance> performances;
	  public List<SkPerformance> getPerformances(){
		  return performances;
	  }
}
