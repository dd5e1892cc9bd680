/*
 * Collects inline cine elements into SkNearestCinema objects; the list is optional and stays null
 * when the feed has none.
 */
package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class SkNearestCinemas {
  @ElementList(entry = "cine", inline = true, required=false)
  private List<SkNearestCinema> cinemas;
 
  public List<SkNearestCinema> getCinemas() {
    return cinemas;
  }
  
  /**
   * True whenever the list is non-null, even if it holds no entries.
   */
  public boolean hasCinemas(){
	  return (cinemas!=null)?true:false;
  }
  
}
