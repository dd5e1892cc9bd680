/*
 * Root binding for the movie feed: each inline item element becomes an SkMovie, with an optional
 * id attribute, and strict=false skips unknown content.
 */
package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class SkMovieList {
	  @Attribute(required=false)
	  private String id;
  
	  @ElementList(entry = "item", inline = true)
	  private List<SkMovie> movies;
	 
	  public String getId(){
		  return id;
	  }
	  
	  public List<SkMovie> getSkMovies() {
	    return movies;
	  }
}
