/*
 * Downloads the app's XML feeds from a list of four mirror servers, parses them with Simple XML
 * and passes the results to the app database. importRequired fetches a hash feed, compares each
 * feed's hash with the value kept in the "SkPreferences" shared preferences, and sets one update
 * flag per feed. importMovies, importGenres, importCinemas and importTimes then read those flags,
 * so importRequired has to run first for any feed to be skipped. Each fetch walks the mirrors in
 * order, stops at the first one that parses, and reports retries through the import task.
 * Performances and seating plans are fetched on demand and returned as parsed objects.
 */
package com.evrara.tab.feeds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evrara.tab.MovieTableCursorAdapter;
import com.evrara.tab.R;
import com.evrara.tab.SkApplication;
import com.evrara.tab.SplashActivity;
import com.evrara.tab.feeds.dom4j.SkCinemaList;
import com.evrara.tab.feeds.dom4j.SkGenreList;
import com.evrara.tab.feeds.dom4j.SkHashList;
import com.evrara.tab.feeds.dom4j.SkMovieList;
import com.evrara.tab.feeds.dom4j.SkPerformance;
import com.evrara.tab.feeds.dom4j.SkPerformanceList;
import com.evrara.tab.feeds.dom4j.SkSeatingPlan;
import com.evrara.tab.feeds.dom4j.SkTimeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class MovieParser{
	
	private Context context;
	private final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = false;	
	/**
	 * Negative sentinel returned by importRequired and the import methods when all four mirrors
	 * fail; their successful results are zero or more.
	 */
	public static final int FAILED_IMPORT = -127;
	MyHttpGet mHttpGet;
	InputStream rssInputStream;
	
	/**
	 * Each flag starts true, so an import method called before importRequired downloads its feed
	 * unconditionally.
	 */
	private boolean cinemaUpdateRequired = true;
    private String cinemaUpdateHash = "";
    
    private boolean genreUpdateRequired = true;
    private String genreUpdateHash = "";
    
    private boolean movieUpdateRequired = true;
    private String movieUpdateHash = "";
    
    private boolean timesUpdateRequired = true;
    private String timesUpdateHash = "";
    
    /**
     * Each array lists the same feed on four mirrors, tried in index order. The loops below read
     * indexes 0 to 3, so every array needs at least four entries. The performance URLs take two %s
     * values: the movie id, then the cinema id.
     */
    public final String[] 
           urlHashXml 				 = {"http://www.feeds.example/website/scripts/xml_feed.php?name=hashcheck_app_android_v2",
										"http://s1.feeds.example/website/scripts/xml_feed.php?name=hashcheck_app_android_v2",
										"http://s2.feeds.example/website/scripts/xml_feed.php?name=hashcheck_app_android_v2",
										"http://s3.feeds.example/website/scripts/xml_feed.php?name=hashcheck_app_android_v2"},
		   urlCinemaXml 			 = {"http://www.feeds.example/website/scripts/xml_feed.php?name=cinemas_app_android_v2",
										"http://s1.feeds.example/website/scripts/xml_feed.php?name=cinemas_app_android_v2",
										"http://s2.feeds.example/website/scripts/xml_feed.php?name=cinemas_app_android_v2",
										"http://s3.feeds.example/website/scripts/xml_feed.php?name=cinemas_app_android_v2"},
		   urlGenreXml 				 = {"http://www.feeds.example/website/scripts/xml_feed.php?name=genres",
										"http://s1.feeds.example/website/scripts/xml_feed.php?name=genres",
										"http://s2.feeds.example/website/scripts/xml_feed.php?name=genres",
										"http://s3.feeds.example/website/scripts/xml_feed.php?name=genres"},
		   urlMovieXml 				 = {"http://www.feeds.example/website/scripts/xml_feed.php?name=movies_app_android",
										"http://s1.feeds.example/website/scripts/xml_feed.php?name=movies_app_android",
										"http://s2.feeds.example/website/scripts/xml_feed.php?name=movies_app_android",
										"http://s3.feeds.example/website/scripts/xml_feed.php?name=movies_app_android"},	
		   urlTimesXml 				 = {"http://www.feeds.example/website/scripts/xml_feed.php?name=times_app_android_v2",
										"http://s1.feeds.example/website/scripts/xml_feed.php?name=times_app_android_v2",
										"http://s2.feeds.example/website/scripts/xml_feed.php?name=times_app_android_v2",
										"http://s3.feeds.example/website/scripts/xml_feed.php?name=times_app_android_v2"},
		   urlPerformanceXml 		 = {"http://www.feeds.example/website/scripts/xml_feed.php?name=performance_app_android&movie_id=%s&complex_id=%s",
										"http://s1.feeds.example/website/scripts/xml_feed.php?name=performance_app_android&movie_id=%s&complex_id=%s",
										"http://s2.feeds.example/website/scripts/xml_feed.php?name=performance_app_android&movie_id=%s&complex_id=%s",
										"http://s3.feeds.example/website/scripts/xml_feed.php?name=performance_app_android&movie_id=%s&complex_id=%s"};
	
	/**
	 * Stays empty when the package lookup in the constructor fails.
	 */
	String versionName = "";
	
	
	public MovieParser(Context context){
		this.context = context;
		mHttpGet = new MyHttpGet();
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	/**
	 * Putting null through the editor removes the key, so the next newFeedRequired call finds no
	 * old hash and reports the feed as changed; commit writes synchronously.
	 */
	public void clearFeedHash(String feedName)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(feedName, null);
		editor.commit();
	}
	
	/**
	 * Stores the online hash before comparing. A later call with the same hash therefore returns
	 * false even if the import that followed this check failed, unless that import cleared the
	 * hash, which each import method does on error. Returns true when either hash is null or they
	 * differ: stored "abc" against online "abc" gives false, and against "abd" gives true.
	 */
	private boolean newFeedRequired(String onlineHash, String feedName)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
		String oldHash = sharedPrefs.getString(feedName, null);
		
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(feedName, onlineHash);
		editor.commit();
		
		if (oldHash == null || onlineHash == null || !onlineHash.equals(oldHash))
		{
			return true;
		}
		else
			return false;
	}

	/**
	 * Returns the list from the first mirror whose response parses, or null when all four fail.
	 * For movie 42 and cinema 7, the first URL ends in movie_id=42&complex_id=7.
	 */
	public List<SkPerformance> getPerformances(int SkMovieId, int cinemaId) {
		List<SkPerformance> perfsParsed = null;
		for (int i = 0; i <=3; i++)
		{	
			String urlPerformanceXml = this.urlPerformanceXml[i];
			urlPerformanceXml = String.format(urlPerformanceXml, SkMovieId, cinemaId);
	    	Serializer serializer = new Persister();
			try {
				rssInputStream = getUrl(urlPerformanceXml);
				SkPerformanceList response =  serializer.read(SkPerformanceList.class, rssInputStream);
				perfsParsed = response.getPerformances();
				break;
			} catch (Exception e) {
				continue;
			}
		}
		return perfsParsed;
	}
	
	public SkSeatingPlan getSeatingPlan(int performanceID) {
		// Seating plans come from one URL held in a string resource, with no mirror fallback; any
		// fetch or parse error yields null.
		String urlSeatingXml = context.getString(R.string.urlSeatingXml);
		urlSeatingXml = String.format(urlSeatingXml, performanceID);
		Serializer serializer = new Persister();
		SkSeatingPlan response = null;
		try {
			rssInputStream = getUrl(urlSeatingXml);
			response =  serializer.read(SkSeatingPlan.class, rssInputStream);
		} catch (Exception e) {
		}
		return response;
	}
		
	/**
	 * Tries the hash feed on each mirror until one parses, then checks all four feeds against
	 * their stored hashes and returns how many changed, from 0 to 4. Each check also overwrites
	 * the stored hash, so calling this twice in a row reports 0 the second time unless a feed
	 * changed in between or an import cleared its hash. Returns FAILED_IMPORT if no mirror gives a
	 * parsable feed.
	 */
	public int importRequired(SplashActivity.ImportDataTask importTask){
		
		for (int i = 0; i <=3; i++)
		{	
			try {	
	
	    		// The first attempt is silent; attempts 1 to 3 report as (1/3) to (3/3).
	    		if (i > 0)
	    		{
	    			importTask.publishProgressPublic("Retrying Update Checks... (" + i + "/" + 3 + ")");
	    		}
	    		
		    	Serializer serializer = new Persister();
		    	String urlHashXml = this.urlHashXml[i];
				rssInputStream = getUrl(urlHashXml);
				
				SkHashList response =  serializer.read(SkHashList.class, rssInputStream);
				int totalUpdatesRequired = 0;
				
				/*
				 * Compare online md5 with offline to check for new movie xml file on server 
				 */
				if (newFeedRequired(response.getMd5MovieXmlHash(), "hashMovies")) 
				{
					totalUpdatesRequired++;
			    	this.movieUpdateRequired = true;
				}
				else
				{
					this.movieUpdateRequired = false;
				}
				
				/* 
				 * Compare online md5 with offline to check for new genre xml file on server 
				 */
		    	if (newFeedRequired(response.getMd5GenreXmlHash(), "hashGenres")) 
		    	{
		    		totalUpdatesRequired++;
		    		this.genreUpdateRequired = true;
		    	}
		    	else
		    	{
					this.genreUpdateRequired = false;
		    	}
				
				/*
				 * Compare online md5 with offline to check for new cinema xml file on server
				 */
		    	if (newFeedRequired(response.getMd5CinemaXmlHash(), "hashCinemas")) 
		    	{
		    		totalUpdatesRequired++;
		    		this.cinemaUpdateRequired = true;
		    	}
		    	else
		    	{
					this.cinemaUpdateRequired = false;
		    	}
		    	
		    	if (newFeedRequired(response.getMd5TimesXmlHash(), "hashTimes")) 
		    	{
		    		totalUpdatesRequired++;
		    		this.timesUpdateRequired = true;		    		
		    	}
		    	else
		    	{
					this.timesUpdateRequired = false;
		    	}		    	
		    	return totalUpdatesRequired;
		    	
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		}
	    return FAILED_IMPORT;
	}
	
	/**
	 * Returns 0 without downloading when importRequired found the movie hash unchanged. Otherwise
	 * it returns the database's result for the first mirror that parses, or FAILED_IMPORT.
	 */
	public int importMovies(SplashActivity.ImportDataTask importTask) {
		
		if (this.movieUpdateRequired)
		{
						
			// Images are requested at full phone width, or on tablets at half of it, since 0.75
			// times 2/3 is 0.5. A 1280 px tablet gives (int)(960 * 2/3) = 640, which is appended
			// as &width=640 after the feed name.
			int MINIMUM_MEDIUM_WIDTH = MovieTableCursorAdapter.getBiggestListImageWidth(context);
			
			int MINIMUM_WIDTH = SkApplication.phoneWidth;
			if (SkApplication.isTablet)
				MINIMUM_WIDTH = (int)((SkApplication.phoneWidth*0.75f)*(2f/3f));
			
			String width_params = "&width=" + MINIMUM_WIDTH + "&width_medium=" + MINIMUM_MEDIUM_WIDTH;
			
			for (int i = 0; i <=3; i++)
			{	
				try {		
					
		    		if (i > 0)
		    		{
		    			importTask.publishProgressPublic("Retrying Movies... (" + i + "/" + 3 + ")");
		    		}
		    		
			    	Serializer serializer = new Persister();
			    	String urlMovieXml = this.urlMovieXml[i];
			    	urlMovieXml = urlMovieXml + width_params;
					rssInputStream = getUrl(urlMovieXml);
					            
					SkMovieList response =  serializer.read(SkMovieList.class, rssInputStream);
					
					return SkApplication.db.insertMovies(response.getSkMovies());
				
				} catch (Exception e) {
					// The hash is cleared on every failed attempt, so the next importRequired
					// treats the movie feed as changed even when a later mirror succeeds in this
					// run.
					clearFeedHash("hashMovies");
					e.printStackTrace();
					continue;
				}
			}
			return FAILED_IMPORT;
		}
		return 0;
	}
	
	/**
	 * Same mirror loop and hash clearing as importMovies, for the genre feed and without size
	 * parameters.
	 */
	public int importGenres(SplashActivity.ImportDataTask importTask) {
		
		if (this.genreUpdateRequired)
		{			
			for (int i = 0; i <=3; i++)
			{	
				try {					
					
					if (i > 0)
					{
						importTask.publishProgressPublic("Retrying Genres... (" + i + "/" + 3 + ")");
					}
					
					Serializer serializer = new Persister();
			    	String urlGenreXml = this.urlGenreXml[i];
					rssInputStream = getUrl(urlGenreXml);
					SkGenreList response =  serializer.read(SkGenreList.class, rssInputStream);
					
					return SkApplication.db.insertGenres(response.getGenres());
										
				} catch (Exception e) {
					clearFeedHash("hashGenres");
					e.printStackTrace();
					continue;
				}
			}
			return FAILED_IMPORT;
		}
		return 0;
	}
	
	public int importCinemas(SplashActivity.ImportDataTask importTask){
		
		if (this.cinemaUpdateRequired)
		{			
			for (int i = 0; i <=3; i++)
			{	
				try {
					
					if (i > 0)
					{
						importTask.publishProgressPublic("Retrying Cinemas... (" + i + "/" + 3 + ")");
					}
					
	            	Serializer serializer = new Persister();
	            	String urlCinemaXml = this.urlCinemaXml[i];
					rssInputStream = getUrl(urlCinemaXml);
					SkCinemaList response =  serializer.read(SkCinemaList.class, rssInputStream);
					// The whole parsed list goes to insertRegions, not the result of one of its
					// getters.
					return SkApplication.db.insertRegions(response);
					
				} catch (Exception e) {
					clearFeedHash("hashCinemas");
					e.printStackTrace();
					continue;
				}
			}
			return FAILED_IMPORT;
		}
		return 0;
	}
	
	public int importTimes(SplashActivity.ImportDataTask importTask) {
		
		if (this.timesUpdateRequired)
		{			
			for (int i = 0; i <=3; i++)
			{
				try {
					
		    		if (i > 0)
		    		{
		    			importTask.publishProgressPublic("Retrying Show Times... (" + i + "/" + 3 + ")");
		    		}
		    		
	            	Serializer serializer = new Persister();
	            	String urlTimesXml = this.urlTimesXml[i];
					rssInputStream = getUrl(urlTimesXml);
					
					SkTimeList response =  serializer.read(SkTimeList.class, rssInputStream);
					
					int numInserted = SkApplication.db.insertTimes(response.getTimes());
					
					// Past times are purged after inserting and on both other exits below, so the
					// purge runs whether the feed was imported, unchanged or unreachable.
					SkApplication.db.purgePastTimes();
					
					return numInserted;
					 
				} catch (Exception e) {
					clearFeedHash("hashTimes");
					e.printStackTrace();
					continue;
				}
			}
			SkApplication.db.purgePastTimes();
			return FAILED_IMPORT;
		}
		SkApplication.db.purgePastTimes();
		return 0;
	}	
	
	/**
	 * Any failure from MyHttpGet, including its exhausted retries, becomes a printed stack trace
	 * and a null return. Callers notice it only when the null stream fails to parse.
	 */
	public InputStream getUrl(String Url) throws IOException {
		InputStream inputStream = null;

			try {
				inputStream = mHttpGet.getUrl(Url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return inputStream;
	}
    
}
