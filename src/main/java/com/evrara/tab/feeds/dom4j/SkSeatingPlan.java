/*
 * Root for a BrowsePerformanceSeatingResult document; a nested element of the same name holds the
 * seat wrapper, and getSeats unwraps two levels to reach the list.
 */
package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="BrowsePerformanceSeatingResult")
public class SkSeatingPlan {
	@Element(name="BrowsePerformanceSeatingResult")
	private BapiBrowsePerformanceSeatingResult seats;
	 
	  public List<SkSeat> getSeats() {
	    return seats.getSeats();
	  }
}
