/*
 * Collects the inline cine elements inside a region's cinemas element into a list of SkCinema.
 */
package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class SkCinemas {
 
  @ElementList(entry = "cine", inline = true)
  private List<SkCinema> cinemas;
 
  public List<SkCinema> getCinemas() {
    return cinemas;
  }
}
