/*
 * Binds a list of hash entries and offers shortcuts to the four feed hashes, all taken from the
 * first entry alone.
 */
package com.evrara.tab.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class SkHashList {
	  @ElementList(entry = "item", inline = true)
	  private List<SkHashcheck> hashes;
	 
	  public List<SkHashcheck> getHashes() {
	    return hashes;
	  }
	  
	  /**
	   * Each shortcut reads index 0, so an empty list throws IndexOutOfBoundsException and any
	   * later entries are ignored.
	   */
	  public String getMd5CinemaXmlHash()
	  {
		  return getHashes().get(0).getMd5CinemaXmlHash();
	  }
	  
	  public String getMd5GenreXmlHash()
	  {
		  return getHashes().get(0).getMd5GenreXmlHash();
	  }
	  
	  public String getMd5TimesXmlHash()
	  {
		  return getHashes().get(0).getMd5TimesXmlHash();
	  }
	  
	  public String getMd5MovieXmlHash()
	  {
		  return getHashes().get(0).getMd5MovieXmlHash();
	  }
}
