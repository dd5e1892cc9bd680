/*
 * Unwraps the Seat element's SkSeats wrapper so that callers get the seat list in one call.
 */
package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Element;

public class BapiBrowsePerformanceSeatingResult {
 
	@Element(name="Seat")
	  private SkSeats seats;
	 
	  public List<SkSeat> getSeats() {
	    return seats.getSeats();
	  }
}
