/*
 * Binds the inline Seat children of the enclosing element into a list of SkSeat.
 */
package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class SkSeats {
	  @ElementList(entry = "Seat", inline = true)
	  private List<SkSeat> seats;
	  
	  public List<SkSeat> getSeats(){
		  return seats;
	  }
}
