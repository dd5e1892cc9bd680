/*
 * Maps one time-feed item that holds a date and a movie_ids string, and can turn movie_ids into a
 * map.
 */
package com.evrara.tab.feeds.dom4j;

import android.text.TextUtils;

import java.util.HashMap;

import org.simpleframework.xml.Element;

public class SkTime {
	
  @Element(required=false)
  private String date;
  
  @Element(required=false)
  private String movie_ids;
  
    public String getDate() {
    // Removes every non-digit, so "12/34" becomes "1234"; an absent date element makes this throw
    // NullPointerException.
    return date.replaceAll("\\D+","");  
  }
    
  public String getMovieIds(){
	  return movie_ids;
  }
      
  /**
   * Returns null when movie_ids is absent; otherwise splits on '|', then on ':', so "5:12|7:3"
   * maps 5 to 12 and 7 to 3. A repeated key keeps its last value, and an entry with no ':' throws.
   */
  public HashMap<String, String> getMovieCinemas(){
	  HashMap<String, String> result=new HashMap<String, String>();
	  String movieIds=getMovieIds();
	  
	  if(movieIds==null)
		  result=null;
	  else{
		  // entries look like "movieId:cinemaIds" separated by '|'
		  String[] moviesArray = TextUtils.split(movieIds, "\\|");
		  for(String s: moviesArray){
			  String[] movieCinemasArray=TextUtils.split(s, "\\:");
			  result.put(movieCinemasArray[0], movieCinemasArray[1]);
		  }
		  
	  }
	  return result;
  }
}
