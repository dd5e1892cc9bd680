/*
 * Keeps the app's local SQLite cache of movies, cinemas, regions, genres, show times, bookings and
 * tickets, using a nested SQLiteOpenHelper that creates every table on first open and rebuilds
 * only tickets and cinemas on upgrade. The insert methods open the database lazily through openDb,
 * wipe a table, then bulk-load feed objects with InsertHelper inside transactions while SQLite
 * locking is switched off. Reads either go through query and rawQuery, which open and close around
 * each call, or through getMovies and getCinema. Those two build SQL from filter state held in
 * static SkApplication fields and run it on SkApplication.db rather than on this adapter's own
 * handle. insertBooking also publishes the new row id in LAST_INSERT_ID and may start a
 * GetTicketsTask for that booking.
 */
package com.evrara.tab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils.InsertHelper;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.text.TextUtils;

import com.evrara.tab.feeds.BapiBasket;
import com.evrara.tab.feeds.dom4j.SkCinema;
import com.evrara.tab.feeds.dom4j.SkCinemaList;
import com.evrara.tab.feeds.dom4j.SkGenre;
import com.evrara.tab.feeds.dom4j.SkMovie;
import com.evrara.tab.feeds.dom4j.SkMovieImage;
import com.evrara.tab.feeds.dom4j.SkMovieTrailer;
import com.evrara.tab.feeds.dom4j.SkNearestCinema;
import com.evrara.tab.feeds.dom4j.SkRegion;
import com.evrara.tab.feeds.dom4j.SkTicket;
import com.evrara.tab.feeds.dom4j.SkTime;
import com.evrara.tab.tasks.GetTicketsTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MovieDbAdapter {
	private static final boolean DEBUG = false;
	public static final String TAG = MovieDbAdapter.class.getSimpleName();

    public static final boolean DEBUG_QUERIES = false;

	/**
	 * Row id of the last booking written by insertBooking, reset to -1 when the booking
	 * transaction fails. Being static, every adapter instance shares the one value.
	 */
	public static long LAST_INSERT_ID = -1;

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which drops
     * and recreates the tickets and cinemas tables.
     */
    static final int DB_VERSION = 7;

    static final String DB_NAME = "sk.db";
	
	private final Context context;
	
	public static final String TABLE_MOVIES = "movies";
    public static final String TABLE_CINEMAS = "cinemas";
    public static final String TABLE_GENRES = "genres";
    public static final String TABLE_REGIONS = "regions";
    public static final String TABLE_TIMES = "times";
    public static final String TABLE_BOOKINGS = "bookings";
    public static final String TABLE_BOOKING_ITEMS = "booking_items";
    public static final String TABLE_CLOSEST_CINEMAS = "closest_cinemas";
    public static final String TABLE_TICKETS = "tickets";
	
	public static final String FIELD_ID = "_id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_BODY = "body";
	public static final String FIELD_RUNNING_TIME = "running_time";	
	public static final String FIELD_RELEASE_DATE = "release_date";
	public static final String FIELD_RELEASE_NUM = "release_num";
	public static final String FIELD_COMING_SOON = "coming_soon";
	public static final String FIELD_RESTRICTION = "restriction";
	public static final String FIELD_RESTRICTION_REASON = "restriction_reason";
	public static final String FIELD_NOUVEAU = "nouveau";
	public static final String FIELD_PERFORMANCE_COUNT = "performance_count";
	public static final String FIELD_WEIGHT_COUNT = "weight_count";
	public static final String FIELD_ACTORS = "actors";
	public static final String FIELD_DIRECTORS = "directors";
	public static final String FIELD_PRODUCERS = "producers";	 
	public static final String FIELD_SMALL_IMAGE = "small_image";
	public static final String FIELD_MEDIUM_IMAGE = "medium_image";	
	public static final String FIELD_LARGE_IMAGE = "large_image";
	public static final String FIELD_HI_480 = "hi_480";
    public static final String FIELD_LO_480 = "lo_480";
    public static final String FIELD_HI_320 = "hi_320";
    public static final String FIELD_LO_320 = "lo_320";
    public static final String FIELD_HI_480_SIZE = "hi_480_size";
    public static final String FIELD_LO_480_SIZE = "lo_480_size";
    public static final String FIELD_HI_320_SIZE = "hi_320_size";
    public static final String FIELD_LO_320_SIZE = "lo_320_size";
    public static final String FIELD_GENRE_IDS = "genre_ids";		
	public static final String FIELD_REGION_ID = "region_id";
	public static final String FIELD_TYPE = "type";	
	public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_GPS_LAT = "gps_lat";
    public static final String FIELD_GPS_LON = "gps_lon";
    public static final String FIELD_UID = "uid";
    public static final String FIELD_BARCODE_ENABLED = "barcode_enabled";
	
	public static final String ITEM_TYPE_SEAT = "seat";
	public static final String ITEM_TYPE_DISCOUNT = "discount";
    public static final String FIELD_ITEM_TYPE = "item_type";
	public static final String FIELD_CINEMA_NAME = "cinema_name";
	public static final String FIELD_BOOKING_ID = "booking_id"; 
	public static final String FIELD_REL_BOOKING_ID = "booking_id";
	public static final String FIELD_SEATS = "seats"; 
	public static final String FIELD_TOTAL = "total";
	public static final String FIELD_BOOKING_FEE = "booking_fee";
	public static final String FIELD_DATE = "date";	
	public static final String FIELD_PAYMENT_TYPE = "payment_type";
	public static final String FIELD_DISCOUNT = "discount";
	public static final String FIELD_CINEMA_ID = "cinema_id";
    public static final String FIELD_CINEMA_NUMBER = "cinema_number";
	public static final String FIELD_CINEMA_IDS = "cinema_ids";
    public static final String FIELD_CINEMA_PRESTIGE_IDS = "cinema_prestige_ids";
	public static final String FIELD_MOVIE_ID = "movie_id";
    public static final String FIELD_MOVIE_NAME = "movie_name";
	public static final String FIELD_TYPE_NAME = "type_name";
	public static final String FIELD_REFERENCE = "reference"; 
	public static final String FIELD_CREATED = "created";
	public static final String FIELD_GENRE_ID = "genre_id";

    public static final String FIELD_PARENT_ID = "parent_id";
    public static final String FIELD_DISTANCE = "distance";

    public static final String FIELD_OFFLINE_PATH = "offline_path";
    public static final String FIELD_SEAT_NUMBERS = "seat_numbers";
    public static final String FIELD_BARCODE_REFERENCE = "barcode_reference";
	
	/**
	 * insertMovies prepends this prefix to non-empty image paths, so the image columns hold either
	 * a full address or an empty string.
	 */
	public static final String IMAGE_BASE_URL = "http://cdn1.cinema-app.example/assets/";

    public static final String FIELD_SUPER_COOL_PRINTER = "super_cool_printer";

    ContentValues values; 
	private DatabaseHelper dbHelper;
	/**
	 * Handle opened lazily by openDb and used by every insert, delete and adapter-level query
	 * method; getMovies and getCinema use SkApplication.db instead.
	 */
	private SQLiteDatabase db = null;
	
	int queriesRunning = 0;

	public MovieDbAdapter(Context context) 
	{
		this.context = context;
		values = new ContentValues();
		dbHelper = new DatabaseHelper(context);	
	}
	
	/**
	 * Open the Movies database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw and exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened nor created
	 */
	public synchronized MovieDbAdapter openDb() throws SQLException 
	{	
		// Rebuilds the helper from the stored context if it is missing, so openDb works from any
		// state.
		if(dbHelper == null)
			dbHelper = new DatabaseHelper(context);
		
		// Reuses the handle while it is open. After closeDb the field stays non-null but closed,
		// so the else branch reopens it. getWritableDatabase is what triggers onCreate or
		// onUpgrade on first use.
		if(db == null)
		{			
			db = dbHelper.getWritableDatabase();
		}
		else if(!db.isOpen())
			db = dbHelper.getWritableDatabase();
		
		return this;
	}
	
	public synchronized void closeDb() 
	{		
		// Errors on close are swallowed, so the finally blocks in query and rawQuery never throw
		// from cleanup. db is left non-null, and openDb relies on isOpen to notice that it is
		// closed.
		if(db != null && db.isOpen())
		{
			try
			{
				db.close();
			}
			catch(Exception e){}
		} 
	}
	
	/**
	 * Returns true only when a movie row with this id has performance_count above zero; an unknown
	 * id also gives false. The count is read and the cursor closed before the method returns.
	 */
	public boolean isMovieBookable(String movieId)
	{
		this.openDb();
		String query = String.format("SELECT %s FROM %s WHERE %s = ? AND %s > 0 ", FIELD_ID, TABLE_MOVIES, FIELD_ID, FIELD_PERFORMANCE_COUNT);
		
		Cursor c = db.rawQuery(query, new String[] { movieId });
		final int count = c.getCount();
		c.close();
		
		if(count > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Builds one SELECT over movies left-joined to times, filtered by the static SkApplication
	 * fields, and returns the cursor for the caller to close. For the cinema, genre, time and
	 * movie ids, a value of zero or less means no filter.
	 */
	public Cursor getMovies()
	{
        String fields = "";
		// A negative timeId is clamped to 0, which turns off the date filter further down.
		if(SkApplication.timeId < 0) SkApplication.timeId = 0;
		
		// Starting from a condition that is always true lets every later filter be appended the
		// same way, with AND.
		String selection = " WHERE 1=1 "; 
		// When isCommercial is false, only rows with nouveau = 1 are kept.
		if(SkApplication.isCommercial == false)
			selection += String.format(" AND %s = 1", FIELD_NOUVEAU);
		
		if(SkApplication.isComingSoon == false)
        {
            // Now-showing mode keeps movies that are not coming soon and have at least one
            // performance.
            selection += String.format(" AND %s = 0 AND %s > 0", FIELD_COMING_SOON, FIELD_PERFORMANCE_COUNT);
        }
		else
        {
            selection += String.format(" AND %s = 1", FIELD_COMING_SOON);
            // Coming-soon mode keeps movies whose release_date sorts before one month from today.
            // SQLite's date() returns 'YYYY-MM-DD' text, so the comparison only orders correctly
            // if stored dates use that same form.
            selection += String.format(" AND %s < date('now','+1 month')",  FIELD_RELEASE_DATE);
        }
		
		if(SkApplication.cinemaId > 0)   {
            // times.cinema_ids is stored wrapped in commas by insertTimes, so the ',id,' pattern
            // avoids partial hits. For cinemaId 12 the pattern '%,12,%' matches ',3,12,40,' but
            // not ',112,'. The doubled %% comes out of String.format as a single SQL wildcard.
            selection += String.format(" AND %s.%s LIKE '%%,%s,%%' ", TABLE_TIMES, FIELD_CINEMA_IDS, SkApplication.cinemaId);
            // Adds a computed is_prestige column. cinema_prestige_ids is wrapped in commas here
            // because insertMovies stores it without them: '5,12' becomes ',5,12,' and yields '1'
            // for cinema 12.
            fields += String.format(",CASE WHEN ','||cinema_prestige_ids||',' LIKE '%%,%s,%%' THEN '1' ELSE '0' END AS 'is_prestige' ", SkApplication.cinemaId);
        }

		if(SkApplication.genreId > 0)
			selection += String.format(" AND %s LIKE '%%,%s,%%' ", FIELD_GENRE_IDS, SkApplication.genreId);
		
		// The day filter is skipped in coming-soon mode. timeId is a yyyyMMdd day elsewhere in
		// this class, since insertBooking parses it that way, and it is compared numerically with
		// times.date.
		if(SkApplication.timeId > 0 && SkApplication.isComingSoon == false)
			selection += String.format(" AND %s.%s = %s ", TABLE_TIMES, FIELD_DATE, SkApplication.timeId);
		
        String sortOrder = "";
        // With a cinema selected, prestige movies sort ahead of the rest, then by name.
        if(SkApplication.cinemaId > 0) {
            sortOrder += "is_prestige DESC, ";
        }
        sortOrder += FIELD_NAME + " ASC ";

		// Coming-soon mode replaces the whole order, dropping both the prestige and the name keys
		// in favour of earliest release first.
		if(SkApplication.isComingSoon)
			sortOrder = FIELD_RELEASE_DATE + " ASC ";
		
		if(SkApplication.movieId > 0)
		{
			// Prepends a boolean sort key so the selected movie comes first. For movieId 42 the
			// order begins 'movies._id = 42 DESC', which puts the row scoring 1 ahead of all rows
			// scoring 0.
			sortOrder = String.format("%s.%s = %s DESC, %s", TABLE_MOVIES, FIELD_ID, SkApplication.movieId, sortOrder);   
		}

		// Positional specifiers pick arguments out of order: %4$s is movies, %6$s is cinema_ids
		// and %7$s is the optional is_prestige expression. GROUP_CONCAT merges the cinema_ids of
		// every joined times row into one string per movie.
		String query = String.format("SELECT DISTINCT %4$s.*, GROUP_CONCAT(%6$s) AS %6$s %7$s FROM %4$s ",
				FIELD_DATE,
				FIELD_ID,
				TABLE_TIMES,
				TABLE_MOVIES,
				FIELD_MOVIE_ID,
				FIELD_CINEMA_IDS,
                fields
			);
		
		// Here %3$s is times, %5$s is movie_id and %2$s is _id, so times.movie_id is joined to
		// movies._id. Because it is a LEFT JOIN, movies with no times survive unless a times
		// filter in WHERE removes them.
		query += String.format("LEFT JOIN %3$s ON %3$s.%5$s = %4$s.%2$s  ",
				FIELD_DATE,
				FIELD_ID,
				TABLE_TIMES,
				TABLE_MOVIES,
				FIELD_MOVIE_ID
			);

        // Grouping by movie collapses the join's one row per show time back into a single row per
        // movie.
        query += selection + " GROUP BY movies._id ORDER BY " + sortOrder;


		// Runs on the shared SkApplication.db handle, so this method does not call openDb.
		return SkApplication.db.rawQuery(query, null);
	}

    /**
     * Returns the cinema row plus its region name, or an empty cursor for an unknown id; the
     * caller closes it. The LEFT JOIN keeps a cinema whose region is missing, with region_name
     * null.
     */
    public Cursor getCinema(int id)
    {
        String query = "SELECT cinemas.*, regions.name AS region_name FROM cinemas ";
        query += "LEFT JOIN regions ON cinemas.region_id = regions._id WHERE cinemas._id = "+id;

        return SkApplication.db.rawQuery(query, null);

    }
	
	/**
	 * Clears the static genre filter so getMovies ignores it, then restores the saved value. The
	 * SQL is already built by then, so restoring the filter does not change the returned cursor.
	 */
	public Cursor getMoviesNoGenre()
	{
		int gId = SkApplication.genreId;
		SkApplication.genreId = 0;
		Cursor result = getMovies();		
		SkApplication.genreId = gId;
		return result;
	}
	
	/**
	 * Turns a comma-separated id list into display names in list order, skipping the empty pieces
	 * left by wrapping commas and any unknown ids. With genres {'1':'Drama','4':'Comedy'}, the
	 * input ',4,9,1,' gives 'Comedy, Drama'. A null genreIds throws NullPointerException.
	 */
	public static String getGenreNamesFromIds(HashMap<String, String> genres, String genreIds)
	{
		String[] genresArray = genreIds.split(",");		
		String genreNames = "";
		
		for(String id : genresArray) {
			if(!id.equals(""))
			{
				if(genres.containsKey(id))				
				{						
					if(!genreNames.equals(""))
						genreNames += ", ";
					
					genreNames += genres.get(id);
				}
			}
		}
		return genreNames;
	}
	
	/**
	 * Splits a CSV string into distinct non-empty values in first-seen order and drops the literal
	 * text 'null'; null input gives an empty array. For ',3,3,null,7,' the result is ['3','7'].
	 */
	public static String[] getStringArrayFromCsv(String csvIds)
	{
		if(csvIds == null)
			return new String[0];
		
		String[] idArray = TextUtils.split(csvIds, ",");
		List<String> tempList = new ArrayList<String>();
	
		for(String string : idArray)
		{
			if((string != null && string.length() > 0) && !string.equals("null")) {
				if(!tempList.contains(string))
					tempList.add(string);
			}
		}			
		return tempList.toArray(new String[tempList.size()]);
	}

	/* ------------------------------------------------Insert methods------------------------------------------------ */
	public int insertRegions(SkCinemaList cinemaList)
	{	
		// Replaces all region, cinema and closest-cinema rows from the feed and returns how many
		// regions were inserted. Each region and its cinemas share one transaction, which commits
		// only when the region row itself goes in.
		int count = 0; 
		
		try
		{
			openDb();
			// Locking is turned off for the bulk load and turned back on in finally.
			// setLockingEnabled is deprecated on newer Android releases.
			db.setLockingEnabled(false);
			// All three tables are cleared together because cinemas and closest cinemas are only
			// written as children of regions. Each VACUUM reclaims the freed pages; SQLite cannot
			// run VACUUM inside a transaction, so these statements come before any
			// beginTransaction.
			db.execSQL("DELETE FROM regions");
			db.execSQL("VACUUM");
            db.execSQL("DELETE FROM cinemas");
            db.execSQL("VACUUM");
            db.execSQL("DELETE FROM closest_cinemas");
            db.execSQL("VACUUM");
	
			InsertHelper ih = new InsertHelper(db, TABLE_REGIONS);
			
			// Column indexes are looked up once and reused for every row.
			final int field_id = ih.getColumnIndex(FIELD_ID);						
			final int field_name = ih.getColumnIndex(FIELD_NAME);
								
			List<SkRegion> regions = cinemaList.getRegions();
			
			for(SkRegion region : regions)
			{
				db.beginTransaction();
				ih.prepareForInsert();
				
				ih.bind(field_id, region.getId());				
				ih.bind(field_name, region.getName());
	
				try
				{
					long rowId = ih.execute();
					
					if(rowId != -1)
					{
						count++;		
						List<SkCinema> cinemas = region.getCinemas(); 
						// Cinemas are written inside this region's transaction. insertCinemas
						// catches its own errors, so the region still commits when some of its
						// cinemas fail.
						insertCinemas(cinemas, region.getId());	
						db.setTransactionSuccessful();
					}
				}
				catch(Exception e)
				{	
					e.printStackTrace();
				}
				finally
				{
					// Commits if the transaction was marked successful; otherwise it rolls back
					// the region row and any cinemas written for it.
					db.endTransaction();
				}										
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
            db.setLockingEnabled(true);
		}
		
		
		
		return count;
	}
	
	/**
	 * Inserts one region's cinemas tagged with regionId and returns a count. It relies on the
	 * caller having opened db and begun a transaction.
	 */
	private int insertCinemas(List<SkCinema> cinemas, String regionId)
	{
		int count = 0;
		
		try
		{		
			InsertHelper ih = new InsertHelper(db, TABLE_CINEMAS);
			
			final int field_id = ih.getColumnIndex(FIELD_ID);					
            final int field_uid = ih.getColumnIndex(FIELD_UID);
			final int field_name = ih.getColumnIndex(FIELD_NAME);				
			final int field_region_id = ih.getColumnIndex(FIELD_REGION_ID);
			final int field_type_name = ih.getColumnIndex(FIELD_TYPE_NAME);
			final int field_address = ih.getColumnIndex(FIELD_ADDRESS);
			final int field_gps_lat = ih.getColumnIndex(FIELD_GPS_LAT);
			final int field_gps_lon = ih.getColumnIndex(FIELD_GPS_LON);
			final int field_type = ih.getColumnIndex(FIELD_TYPE);
            final int field_barcode_enabled = ih.getColumnIndex(FIELD_BARCODE_ENABLED);
            final int field_super_cool_printer = ih.getColumnIndex(FIELD_SUPER_COOL_PRINTER);
			
			for(SkCinema cinema : cinemas)
			{
				String cinemaType = cinema.getType();
					
				String cinemaTypeName = "";
									
				ih.prepareForInsert();
				
				ih.bind(field_region_id, regionId);				
				ih.bind(field_id, cinema.getId());				            					
                ih.bind(field_uid, cinema.getUid());
                ih.bind(field_name, cinema.getName());
				ih.bind(field_type, cinema.getType());
				ih.bind(field_address, cinema.getAddress());
				ih.bind(field_gps_lat, cinema.getGpsLat());
				ih.bind(field_gps_lon, cinema.getGpsLon());
                ih.bind(field_barcode_enabled, cinema.getBarcodeEnabled());
                ih.bind(field_super_cool_printer, cinema.getSuperCoolPrinter());

				// Maps feed type codes 1, 2 and 3 to display names; any other code stores an empty
				// type_name. A null type throws outside the per-row try, so the outer catch ends
				// the loop and later cinemas in the list are not inserted.
				if(cinemaType.equals("1")) cinemaTypeName = "Classic";
				else if(cinemaType.equals("2")) cinemaTypeName = "Junction"; 
				else if(cinemaType.equals("3")) cinemaTypeName = "Nouveau";
				
				ih.bind(field_type_name, cinemaTypeName);
						
				try
				{
					long rowId = ih.execute();
					
					if(rowId != -1)
					{
						count++;
                        // Closest-cinema rows for this cinema are inserted with this cinema's id
                        // as their parent_id.
                        if(cinema.hasNearestCinemas()) {
                            List<SkNearestCinema> nearestCinemas = cinema.getNearestCinemas();
                            count = insertNearestCinemas(nearestCinemas, cinema.getId());
                        }
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}										
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
		
		return count;
	}

    /**
     * Inserts nearby-cinema rows linked to parentId and returns how many succeeded; a failing row
     * is skipped silently. It uses the caller's open db and transaction.
     */
    private int insertNearestCinemas(List<SkNearestCinema> cinemas, String parentId)
    {
        int count = 0;

        try
        {
            InsertHelper ih = new InsertHelper(db, TABLE_CLOSEST_CINEMAS);

            final int field_cinema_id = ih.getColumnIndex(FIELD_CINEMA_ID);
            final int field_parent_id = ih.getColumnIndex(FIELD_PARENT_ID);
            final int field_name = ih.getColumnIndex(FIELD_NAME);
            final int field_type_name = ih.getColumnIndex(FIELD_TYPE_NAME);
            final int field_distance = ih.getColumnIndex(FIELD_DISTANCE);
            final int field_type = ih.getColumnIndex(FIELD_TYPE);

            for(SkNearestCinema cinema : cinemas)
            {
                String cinemaType = cinema.getType();

                String cinemaTypeName = "";

                ih.prepareForInsert();

                ih.bind(field_parent_id, parentId);
                ih.bind(field_cinema_id, cinema.getId());
                ih.bind(field_name, cinema.getName());
                ih.bind(field_distance, cinema.getDistance());
                ih.bind(field_type, cinema.getType());

                // Uses the same type-code to display-name mapping as insertCinemas.
                if(cinemaType.equals("1")) cinemaTypeName = "Classic";
                else if(cinemaType.equals("2")) cinemaTypeName = "Junction";
                else if(cinemaType.equals("3")) cinemaTypeName = "Nouveau";

                ih.bind(field_type_name, cinemaTypeName);

                try
                {
                    long rowId = ih.execute();

                    if(rowId != -1)
                        count++;
                }
                catch(Exception e){}
            }
        }
        catch(Exception e){}

        return count;
    }


	/**
	 * Replaces the genres table in one transaction and returns the number of rows inserted. A row
	 * that fails is skipped while the rest still commit.
	 */
	public int insertGenres(List<SkGenre> genreList)
	{	
		int count = 0; 
		
		try
		{
			openDb();
			db.setLockingEnabled(false);
			db.execSQL("DELETE FROM genres");
			db.execSQL("VACUUM");		
			// The transaction begins only after VACUUM, which SQLite does not allow inside a
			// transaction.
			db.beginTransaction();	
			InsertHelper ih = new InsertHelper(db, TABLE_GENRES);
			
			final int field_id = ih.getColumnIndex(FIELD_ID);					
			final int field_name = ih.getColumnIndex(FIELD_NAME);		
						
			for(SkGenre genre : genreList)
			{
				ih.prepareForInsert();
				
				ih.bind(field_id, genre.getId());				
				ih.bind(field_name, genre.getName());					
	
				try
				{
					long rowId = ih.execute();
					
					if(rowId != -1)
					{
						count++;							
					}
				}
				catch(Exception e)
				{	
				}										
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
		}
		finally
		{			
			db.endTransaction();
            db.setLockingEnabled(true);
		}		
		
		return count;		
	}

	/**
	 * Replaces the show-time rows with one row per date and movie, holding that movie's cinema ids
	 * for the day. Returns the number of rows inserted.
	 */
	public int insertTimes(List<SkTime> timeList)
	{
		int count = 0; 		
		
		try
		{
			openDb();			
			db.setLockingEnabled(false);
			db.execSQL("DELETE FROM times");
			db.execSQL("VACUUM");			
			db.beginTransaction();
			
			InsertHelper ih = new InsertHelper(db, TABLE_TIMES);
			
			final int field_date = ih.getColumnIndex(FIELD_DATE);						
			final int field_movie_id = ih.getColumnIndex(FIELD_MOVIE_ID);						
			final int field_cinema_ids = ih.getColumnIndex(FIELD_CINEMA_IDS);						

			
			for(SkTime time : timeList)
			{							
				// Clears this date's rows before inserting them. After the full-table delete
				// above, this only matters when one date appears twice in timeList, in which case
				// the later entry replaces the earlier one.
				db.execSQL( String.format("DELETE FROM %s WHERE %s = ?", TABLE_TIMES, FIELD_DATE), new Object[] { time.getDate() });
				HashMap<String, String> movieCinemas = time.getMovieCinemas();
				
				for (Map.Entry<String, String> entry : movieCinemas.entrySet()) {
				    
					String movieId = entry.getKey();
				    String cinemaIds = entry.getValue();
				    
				    ih.prepareForInsert();
				    
				    ih.bind(field_date, time.getDate());
				    ih.bind(field_movie_id, movieId);
				    // Wraps the id list in commas so the ',id,' LIKE patterns in getMovies also
				    // match the first and last ids: '3,12' is stored as ',3,12,'.
				    ih.bind(field_cinema_ids, ","+cinemaIds+",");				
				    
					try
					{
						long rowId = ih.execute();
						
						if(rowId != -1)
							count++;
					}
					catch(Exception e)
					{					
					    e.printStackTrace();
					}
				}											
			}
			// One commit covers all dates. If an exception escapes the loop, the inserts roll
			// back, but the DELETE and VACUUM above ran outside the transaction and stay applied.
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
		}
		finally
		{
			db.endTransaction();
            db.setLockingEnabled(true);
		}

		
		return count;
	}
	
	/**
	 * Saves a completed purchase as one bookings row plus one booking_items row per seat and per
	 * discount card, all in one transaction, and returns whether it committed. Cinema, movie, time
	 * and payment details come from static SkApplication fields; amounts come from the basket.
	 */
	public boolean insertBooking(BapiBasket bapiBasket)
	{
		long bookingId = -1;
		
		try
		{
			openDb();
			db.setLockingEnabled(false);
			db.beginTransaction();
			InsertHelper ih = new InsertHelper(db, TABLE_BOOKINGS);
			
			final int field_reference = ih.getColumnIndex(FIELD_REFERENCE);						
			final int field_date = ih.getColumnIndex(FIELD_DATE);						
			final int field_cinema_id = ih.getColumnIndex(FIELD_CINEMA_ID);						
			final int field_cinema_name = ih.getColumnIndex(FIELD_CINEMA_NAME);
			final int field_movie_id = ih.getColumnIndex(FIELD_MOVIE_ID);
			final int field_movie_name = ih.getColumnIndex(FIELD_MOVIE_NAME);
			final int field_seats = ih.getColumnIndex(FIELD_SEATS);
			final int field_booking_fee = ih.getColumnIndex(FIELD_BOOKING_FEE);
			final int field_discount = ih.getColumnIndex(FIELD_DISCOUNT);
			final int field_total = ih.getColumnIndex(FIELD_TOTAL);
			final int field_payment_type = ih.getColumnIndex(FIELD_PAYMENT_TYPE);
			final int field_created = ih.getColumnIndex(FIELD_CREATED);
			
			SimpleDateFormat sdfBookingParams = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			SimpleDateFormat sdfMySQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			String bookingDateStr = "";
			
			try 
			{
				// Combines timeId (a yyyyMMdd day) with performanceShowTime (HH:mm) into one
				// timestamp. A show time of 19:30 parses as 'yyyyMMdd 19:30:00' and is stored as
				// 'yyyy-MM-dd 19:30:00'. If parsing fails, the date is stored as an empty string.
				Date bookingDate = sdfBookingParams.parse(SkApplication.timeId+" "+SkApplication.performanceShowTime+":00");
				bookingDateStr = sdfMySQL.format(bookingDate);				     
			} 
			catch (Exception e) {} 
			
			ih.prepareForInsert();		
					
			ih.bind(field_reference, SkApplication.bapiSessionId);				
			ih.bind(field_date, bookingDateStr);			
			ih.bind(field_cinema_id, SkApplication.cinemaId);
			ih.bind(field_cinema_name, SkApplication.cinemaName);
			ih.bind(field_movie_id, SkApplication.movieId);
			ih.bind(field_movie_name, SkApplication.movieName);
			ih.bind(field_seats, bapiBasket.getNumTickets());
			ih.bind(field_booking_fee, bapiBasket.getBookingfee());
			ih.bind(field_discount, bapiBasket.getDiscount());
			ih.bind(field_total, bapiBasket.getTotal());
			ih.bind(field_payment_type, SkApplication.paymentType);
			
			Date now = new Date();
			ih.bind(field_created, sdfMySQL.format(now));		
		
			try
			{
				bookingId = ih.execute();
				
				// Published as soon as the row is written; the outer catch resets it to -1 if the
				// transaction later fails.
				MovieDbAdapter.LAST_INSERT_ID = bookingId;
			}
			catch(Exception e)
			{
			}
			
			// Returning here still runs finally, whose endTransaction rolls back because the
			// transaction was never marked successful.
			if(bookingId == -1)
				return false;
			
			InsertHelper ibih = new InsertHelper(db, TABLE_BOOKING_ITEMS);
			
			final int item_booking_id = ibih.getColumnIndex(FIELD_BOOKING_ID);						
			final int item_item_type = ibih.getColumnIndex(FIELD_ITEM_TYPE);						
			final int item_name = ibih.getColumnIndex(FIELD_NAME);						
			final int item_total = ibih.getColumnIndex(FIELD_TOTAL);
			
			String itemType = ITEM_TYPE_SEAT;
			
			for(Map.Entry<String, String> seat : bapiBasket.getSeatsBooked().entrySet())
			{
				ibih.prepareForInsert();
				
				String seatName = seat.getKey();
				String seatsSaveName;

				// Seat keys that start with 'Card' are stored as an unreserved seat; any other key
				// is prefixed, so 'F7' is stored as 'Seat F7'.
				if(seatName.matches("Card.*"))
					seatsSaveName = "Unreserved Seat";
				else
					seatsSaveName = "Seat "+seatName;
	
				ibih.bind(item_booking_id, bookingId);				
				ibih.bind(item_item_type, itemType);				
				ibih.bind(item_name, seatsSaveName);				
				ibih.bind(item_total, seat.getValue() );
	
				// This execute has no inner try, so an exception jumps to the outer catch and
				// rolls back the whole booking, header row included.
				long rowId = ibih.execute();
					
				if(rowId == -1)
				{}
			}
			
			HashMap<String, String> discountsAdded = bapiBasket.getDiscountCards();
			
			itemType = ITEM_TYPE_DISCOUNT;
			
			for(Map.Entry<String, String> card : discountsAdded.entrySet())
			{	
				ibih.prepareForInsert();
				
				String cardNumber =  card.getKey();
				
				// When the key contains a space, only its second token is stored as the name, so
				// 'CARD 1234' is stored as '1234'; a key without a space is stored whole.
				String[] cardDisplayNumber = card.getKey().split(" ");
				
				if(cardDisplayNumber.length > 1 && cardDisplayNumber[1] != null)
					  cardNumber = cardDisplayNumber[1];
				
				ibih.bind(item_booking_id, bookingId);				
				ibih.bind(item_item_type, itemType);				
				ibih.bind(item_name, cardNumber);
				ibih.bind(item_total, card.getValue() );
								
				long rowId = ibih.execute();
					
				if(rowId == -1)
				{}
			}
			db.setTransactionSuccessful();				
		}
		catch(Exception e)
		{
			// The booking row is rolled back below, so there is no booking to read or fetch
			// tickets for.
			MovieDbAdapter.LAST_INSERT_ID = -1;
			return false;
		}
		finally
		{
			db.endTransaction();
            db.setLockingEnabled(true);
		}

        // Reached only after the commit in the try block, so the booking id handed to the task
        // refers to a committed row.
        if(SkApplication.showTickets(SkApplication.cinemaId))
        {
            GetTicketsTask getTickets = new GetTicketsTask(context, bookingId, SkApplication.bapiSessionId);
            getTickets.execute();
        }
		
		return true;
	}
	
	/**
	 * Deletes show times dated before today by comparing the date column numerically with today's
	 * yyyyMMdd value; today's rows are kept.
	 */
	public void purgePastTimes()
	{
		openDb();
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");				
		Date now = new Date();
		String strDate = sdfDate.format(now);				
	 	db.execSQL( String.format("DELETE FROM %s WHERE %s < %s", TABLE_TIMES, FIELD_DATE, strDate ));
	}

	/**
	 * Replaces the movies table in one transaction and returns the number of rows inserted. Image
	 * paths are expanded to full addresses and genre ids are comma-wrapped for LIKE matching.
	 */
	public int insertMovies(List<SkMovie> skMovieList)
	{
		int count = 0; 
		
		try
		{		
			openDb();
			db.setLockingEnabled(false);
			db.execSQL("DELETE FROM movies");
			db.execSQL("VACUUM");
			db.beginTransaction();

			InsertHelper ih = new InsertHelper(db, TABLE_MOVIES);
			
			final int field_id = ih.getColumnIndex(FIELD_ID);						
			final int field_name = ih.getColumnIndex(FIELD_NAME);						
			final int field_body = ih.getColumnIndex(FIELD_BODY);						
			final int field_running_time = ih.getColumnIndex(FIELD_RUNNING_TIME);
			final int field_release_date = ih.getColumnIndex(FIELD_RELEASE_DATE);
			final int field_release_num = ih.getColumnIndex(FIELD_RELEASE_NUM);
			final int field_coming_soon = ih.getColumnIndex(FIELD_COMING_SOON);
			final int field_restriction = ih.getColumnIndex(FIELD_RESTRICTION);
			final int field_restriction_reason = ih.getColumnIndex(FIELD_RESTRICTION_REASON);
			final int field_nouveau = ih.getColumnIndex(FIELD_NOUVEAU);
			final int field_performance_count = ih.getColumnIndex(FIELD_PERFORMANCE_COUNT);
			final int field_weight_count = ih.getColumnIndex(FIELD_WEIGHT_COUNT);	
			final int field_actors = ih.getColumnIndex(FIELD_ACTORS);
			final int field_directors = ih.getColumnIndex(FIELD_DIRECTORS);
			final int field_producers = ih.getColumnIndex(FIELD_PRODUCERS);		
			final int field_genre_ids = ih.getColumnIndex(FIELD_GENRE_IDS);
			final int field_small_image = ih.getColumnIndex(FIELD_SMALL_IMAGE);
			final int field_medium_image = ih.getColumnIndex(FIELD_MEDIUM_IMAGE);
			final int field_large_image = ih.getColumnIndex(FIELD_LARGE_IMAGE);			
			final int field_hi_480 = ih.getColumnIndex(FIELD_HI_480);			
			final int field_lo_480 = ih.getColumnIndex(FIELD_LO_480);
			final int field_hi_320 = ih.getColumnIndex(FIELD_HI_320);
			final int field_lo_320 = ih.getColumnIndex(FIELD_LO_320);
			final int field_hi_480_size = ih.getColumnIndex(FIELD_HI_480_SIZE);
			final int field_lo_480_size = ih.getColumnIndex(FIELD_LO_480_SIZE);
			final int field_hi_320_size = ih.getColumnIndex(FIELD_HI_320_SIZE);
			final int field_lo_320_size = ih.getColumnIndex(FIELD_LO_320_SIZE);
			final int field_prestige_cinema_ids = ih.getColumnIndex(FIELD_CINEMA_PRESTIGE_IDS);
			
			for(SkMovie movie : skMovieList)
			{						
				SkMovieTrailer movieTrailer = movie.getMovieTrailer();
				SkMovieImage movieImage = movie.getMovieImages();
				
				ih.prepareForInsert();
				
				ih.bind(field_id, movie.getId());				
				ih.bind(field_name, movie.getName());				
				ih.bind(field_body, movie.getBody());		
				ih.bind(field_running_time, movie.getRunningTime());
				ih.bind(field_release_date, movie.getReleaseDate());
				ih.bind(field_release_num, movie.getReleaseNum());
				ih.bind(field_coming_soon, movie.getComingSoon());
				ih.bind(field_restriction, movie.getRestriction());
				ih.bind(field_restriction_reason, movie.getRestrictionReason());
				ih.bind(field_nouveau, movie.getNouveau());
				ih.bind(field_performance_count, movie.getPerformanceCount());						
				ih.bind(field_weight_count, movie.getWeightCount());						
				ih.bind(field_actors, movie.getActors());						
				ih.bind(field_directors, movie.getDirectors());						
				ih.bind(field_producers, movie.getProducers());
                ih.bind(field_prestige_cinema_ids, movie.getCinemaPrestigeIds());

				// A null genre list is stored as an empty string, which never matches the ',id,'
				// pattern in getMovies; otherwise '2,5' becomes ',2,5,'.
				if(movie.getGenreIds() == null) {
					ih.bind(field_genre_ids, "");	
				}				
				else {
					ih.bind(field_genre_ids, ","+movie.getGenreIds()+",");	
				}
					
		
				// The image and trailer objects are used without null checks. A null one throws
				// outside the per-row try, which ends the loop in the outer catch and rolls back
				// every movie in this load.
				String movieImageSmall = movieImage.getSmall();
				String movieImageMedium = movieImage.getMedium();
				String movieImageLarge = movieImage.getLarge();				
	
				// A path that is null, blank or the text 'null' becomes an empty string; any other
				// path gets the prefix, so 'x.jpg' is stored as IMAGE_BASE_URL + 'x.jpg'.
				if(movieImageSmall != null && !movieImageSmall.trim().equals("") && !movieImageSmall.trim().equals("null"))
					movieImageSmall = MovieDbAdapter.IMAGE_BASE_URL+movieImageSmall;
				else
					movieImageSmall = "";
				
				if(movieImageMedium != null && !movieImageMedium.trim().equals("") && !movieImageMedium.trim().equals("null"))
					movieImageMedium = MovieDbAdapter.IMAGE_BASE_URL+movieImageMedium;
				else
					movieImageMedium = "";
						
				
				if(movieImageLarge != null && !movieImageLarge.trim().equals("") && !movieImageLarge.trim().equals("null"))
					movieImageLarge = MovieDbAdapter.IMAGE_BASE_URL+movieImageLarge;				
				else
					movieImageLarge = "";
				
				
				ih.bind(field_small_image, movieImageSmall);			
				ih.bind(field_medium_image, movieImageMedium);			
				ih.bind(field_large_image, movieImageLarge);			
				
				ih.bind(field_hi_480, movieTrailer.getHi480());	
				ih.bind(field_lo_480, movieTrailer.getLo480());	
				ih.bind(field_hi_320, movieTrailer.getHi320());		
				ih.bind(field_lo_320, movieTrailer.getLo320());		
				
				ih.bind(field_hi_480_size, movieTrailer.getHi480Size());	
				ih.bind(field_lo_480_size, movieTrailer.getLo480Size());	
				ih.bind(field_hi_320_size, movieTrailer.getHi320Size());		
				ih.bind(field_lo_320_size, movieTrailer.getLo320Size());		
				
				try
				{
					long rowId = ih.execute();
					
					if(rowId != -1)
						count++;
				}
				catch(Exception e)
				{					
					e.printStackTrace();
				}										
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
		}
		finally
		{
			db.endTransaction();
            db.setLockingEnabled(true);
		}
				
		return count;
	}

    /**
     * Stores the tickets for one booking, skipping any ticket without a local barcode file path,
     * and returns the number stored. All rows commit in one transaction.
     */
    public int insertTickets(long bookingId, ArrayList<SkTicket> tickets)
    {
        int count = 0;

        try
        {
            openDb();
            db.setLockingEnabled(false);
            db.beginTransaction();

            InsertHelper ih = new InsertHelper(db, TABLE_TICKETS);

            final int fieldRelBookingId = ih.getColumnIndex(FIELD_REL_BOOKING_ID);
            final int fieldOfflinePath = ih.getColumnIndex(FIELD_OFFLINE_PATH);
            final int fieldSeatNumbers = ih.getColumnIndex(FIELD_SEAT_NUMBERS);
            final int fieldCinemaName = ih.getColumnIndex(FIELD_CINEMA_NAME);
            final int fieldCinemaNumber = ih.getColumnIndex(FIELD_CINEMA_NUMBER);
            final int fieldMovieName = ih.getColumnIndex(FIELD_MOVIE_NAME);
            final int fieldDate = ih.getColumnIndex(FIELD_DATE);
            final int fieldBarcodeRef = ih.getColumnIndex(FIELD_BARCODE_REFERENCE);

            for(SkTicket ticket : tickets)
            {
                if(ticket.getBarcodeLocalPath() != null && !ticket.getBarcodeLocalPath().equals(""))
                {
                    ih.prepareForInsert();

                    ih.bind(fieldRelBookingId, bookingId);
                    ih.bind(fieldOfflinePath, ticket.getBarcodeLocalPath());
                    ih.bind(fieldSeatNumbers, ticket.getSeats());
                    ih.bind(fieldCinemaName, ticket.getComplexName());
                    ih.bind(fieldCinemaNumber, ticket.getScreenName());
                    ih.bind(fieldMovieName, ticket.getMovieName());
                    ih.bind(fieldDate, ticket.getShowDateTime());
                    ih.bind(fieldBarcodeRef, ticket.getBarcodeReference());

                    try {
                        long rowId = ih.execute();

                        if(rowId != -1)
                            count++;
                    }
                    catch(Exception e){}
                }
            }
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
        }
        finally
        {
            db.endTransaction();
            db.setLockingEnabled(true);
        }

        return count;
    }

    /**
     * Removes every ticket row for the booking; errors are printed and swallowed. No transaction
     * is open, so VACUUM can run straight after the delete.
     */
    public void deleteTickets(long bookingId)
    {
        try
        {
            openDb();
            db.setLockingEnabled(false);
            db.execSQL("DELETE FROM tickets WHERE booking_id="+bookingId);
            db.execSQL("VACUUM");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.setLockingEnabled(true);
        }
    }
	
	/*
	 * Generic query method that handles openDb, closeDb
	 */
	
	public Cursor query(String table, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Opens the database, queries and closes it again within a single call. getCount makes the
		// cursor run its query and fill its window before closeDb closes the database. Any error
		// during the query returns null.
		Cursor cursor = null; 
		
		try {
			openDb();			
			cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);			
			cursor.getCount();
		} 
		catch(Exception e) {
			return null;
		}
		finally {			
			closeDb();
		}
		
		return cursor;		
	}
	
	/**
	 * Follows the same pattern as query, but an error from rawQuery itself reaches the caller
	 * after closeDb runs, while errors from getCount are ignored.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs)
	{
		Cursor cursor = null;
		
		try {
			openDb();
			cursor = db.rawQuery(sql, selectionArgs);
			try {
				cursor.getCount();
			}
			catch(Exception e) {}
		}
		finally {
			closeDb();
		}
		
		return cursor;
	}
	
	/**
	 * Cursor factory handed to the helper; it builds a standard SQLiteCursor for each query.
	 */
	private static class SQLiteCursorFactory implements CursorFactory
	{
		/**
		 * Creates a cursor class that can take arguments to query.
		 *
		 */
		public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query)
		{
			return new SQLiteCursor(db, masterQuery, editTable, query);
		}
	}
	
	/**
	 * Creates the schema on first open and upgrades existing files. The stored context is used to
	 * clear SkApplication's hash cache whenever either of those runs.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		Context context;	

		DatabaseHelper(Context context)
		{
			super(context, DB_NAME, new SQLiteCursorFactory(), DB_VERSION);
			this.context = context;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
            // SkApplication's hash cache is cleared whenever the schema is created from scratch.
            SkApplication.cleanHashCache(context);

			// IF NOT EXISTS makes running this statement again harmless when the table already
			// exists.
			String sqlTableBookings = String.format("CREATE TABLE IF NOT EXISTS %s ("+
					"%s INTEGER PRIMARY KEY AUTOINCREMENT, "+
					"%s TEXT, "+
					"%s INTEGER, "+
					"%s TEXT, "+
					"%s INTEGER, "+
					"%s TEXT, "+
					"%s INTEGER, "+
					"%s TEXT, "+
					"%s INTEGER, "+
					"%s INTEGER, "+
					"%s INTEGER, "+
					"%s TEXT, "+
					"%s TEXT )",				
					TABLE_BOOKINGS,
					FIELD_ID,				
					FIELD_REFERENCE,
					FIELD_CINEMA_ID,
					FIELD_CINEMA_NAME,
					FIELD_MOVIE_ID, 
					FIELD_MOVIE_NAME,
					FIELD_SEATS,
					FIELD_DATE, 
					FIELD_BOOKING_FEE,
					FIELD_DISCOUNT,				
					FIELD_TOTAL,
					FIELD_PAYMENT_TYPE,
					FIELD_CREATED
				);
			
			// bookings and booking_items are created without the try/catch used for the later
			// tables, so a failure here aborts onCreate.
			db.execSQL(sqlTableBookings);
			
			String sqlTableBookingItems = String.format("CREATE TABLE IF NOT EXISTS %s ("+
					"%s INTEGER PRIMARY KEY AUTOINCREMENT, "+
					"%s INTEGER, "+
					"%s TEXT, "+
					"%s TEXT, "+				
					"%s INTEGER)",				
					TABLE_BOOKING_ITEMS, 
					FIELD_ID,
					FIELD_BOOKING_ID,
					FIELD_ITEM_TYPE,
					FIELD_NAME,					
					FIELD_TOTAL
				);

			db.execSQL(sqlTableBookingItems);
			
			// Each '%s TYPE' fragment pairs by position with a FIELD constant in the argument
			// list, so adding a column means adding both. Fewer arguments than fragments throws
			// MissingFormatArgumentException; extra arguments are silently ignored.
			String sqlTableMovies = String.format("CREATE TABLE IF NOT EXISTS %s ("+
					"%s INTEGER PRIMARY KEY, "+
					"%s TEXT, "+
					"%s TEXT, "+				
					"%s TEXT, "+
					"%s TEXT, "+
					"%s TEXT, "+
					"%s INTEGER,"+
					"%s TEXT, "+
					"%s TEXT, "+
					"%s INTEGER,"+
					"%s INTEGER,"+
					"%s INTEGER,"+
					"%s TEXT, "+					
					"%s TEXT, "+
					"%s TEXT, "+
					"%s TEXT, "+
					"%s TEXT, "+
					"%s TEXT, "+					
					"%s TEXT, "+					
					"%s TEXT, "+					
					"%s TEXT, "+					
					"%s TEXT, "+
					"%s TEXT, "+
					"%s TEXT, "+
					"%s TEXT, "+
					"%s TEXT, "+
					"%s TEXT, "+
					"%s TEXT )",				
					TABLE_MOVIES,
					FIELD_ID,				
					FIELD_NAME,
					FIELD_BODY, 
					FIELD_RUNNING_TIME,
					FIELD_RELEASE_DATE,
					FIELD_RELEASE_NUM,
					FIELD_COMING_SOON,
					FIELD_RESTRICTION,
					FIELD_RESTRICTION_REASON,
					FIELD_NOUVEAU,
					FIELD_PERFORMANCE_COUNT,
					FIELD_WEIGHT_COUNT,
					FIELD_SMALL_IMAGE,			
					FIELD_MEDIUM_IMAGE,
					FIELD_LARGE_IMAGE, 
					FIELD_HI_480,
					FIELD_LO_480,
					FIELD_HI_320,
					FIELD_LO_320,					
					FIELD_HI_480_SIZE,
					FIELD_LO_480_SIZE,
					FIELD_HI_320_SIZE,
					FIELD_LO_320_SIZE,
					FIELD_ACTORS,
					FIELD_DIRECTORS,
					FIELD_PRODUCERS,
					FIELD_GENRE_IDS,
                    FIELD_CINEMA_PRESTIGE_IDS
				);
			
            try {
            	db.execSQL(sqlTableMovies);
            }
            catch(SQLException e){}
			
			String sqlTableGenres = String.format("CREATE TABLE IF NOT EXISTS %s ("+
					"%s INTEGER PRIMARY KEY, "+
					"%s TEXT "+
					");",				
					TABLE_GENRES,
					FIELD_ID,				
					FIELD_NAME
				);
			
			try {
            	db.execSQL(sqlTableGenres);
            }
            catch(SQLException e){}	
			
			String sqlTableRegions = String.format("CREATE TABLE IF NOT EXISTS %s ("+
					"%s INTEGER PRIMARY KEY, "+
					"%s TEXT "+
					");" ,				
					TABLE_REGIONS,
					FIELD_ID,				
					FIELD_NAME
				);
			
			try {
            	db.execSQL(sqlTableRegions);
            }
            catch(SQLException e){}	
			
			String sqlTableCinemas = String.format("CREATE TABLE IF NOT EXISTS %s ("+
					"%s INTEGER PRIMARY KEY, "+
					"%s INTEGER, "+
					"%s TEXT, "+
					"%s INTEGER, "+
					"%s TEXT, "+
					"%s TEXT, "+
					"%s TEXT, "+
					"%s TEXT, " +
					"%s INT, " +
					"%s INT, " +
					"%s INT" +
					");" ,				
					TABLE_CINEMAS,
					FIELD_ID,				
                    FIELD_UID,
                    FIELD_NAME,
					FIELD_REGION_ID,
					FIELD_TYPE_NAME,
					FIELD_ADDRESS,
					FIELD_GPS_LAT,
					FIELD_GPS_LON,
                    FIELD_TYPE,
                    FIELD_SUPER_COOL_PRINTER,
                    FIELD_BARCODE_ENABLED
				);
			
			try {
            	db.execSQL(sqlTableCinemas);
            }
            catch(SQLException e){}		
		
 			// cinema_id is not the key here, so the same cinema can appear under several parent_id
 			// values.
 			String sqlTableClosestCinemas = String.format("CREATE TABLE IF NOT EXISTS %s ("+
					"%s INTEGER PRIMARY KEY, "+
					"%s INTEGER, "+
					"%s TEXT, "+
					"%s REAL, "+
					"%s INTEGER, "+
					"%s TEXT, "+
                    "%s INTEGER" +
					");" ,
					TABLE_CLOSEST_CINEMAS,
					FIELD_ID,
                    FIELD_CINEMA_ID,
				    FIELD_NAME,
					FIELD_DISTANCE,
					FIELD_TYPE,
					FIELD_TYPE_NAME,
                    FIELD_PARENT_ID
				);

			try {
            	db.execSQL(sqlTableClosestCinemas);
            }
            catch(SQLException e){}

			// times.date is INTEGER, which lets getMovies and purgePastTimes compare it
			// numerically with yyyyMMdd values.
			String sqlTableTimes = String.format("CREATE TABLE IF NOT EXISTS %s ("+
					"%s INTEGER PRIMARY KEY, "+
					"%s INTEGER, "+
					"%s TEXT, "+
					"%s TEXT" + 
					");" ,				
					TABLE_TIMES,
					FIELD_ID,				
					FIELD_DATE,
					FIELD_MOVIE_ID, 
					FIELD_CINEMA_IDS
				);
			
			try {
            	db.execSQL(sqlTableTimes);
            }
            catch(SQLException e){}

            String sqlTableTickets= String.format("CREATE TABLE IF NOT EXISTS %s ( " +
                    "%s INTEGER PRIMARY KEY, " +
                    "%s INTEGER, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT" +
                    ");",
                    TABLE_TICKETS,
                    FIELD_ID,
                    FIELD_REL_BOOKING_ID,
                    FIELD_OFFLINE_PATH,
                    FIELD_SEAT_NUMBERS,
                    FIELD_CINEMA_NAME,
                    FIELD_CINEMA_NUMBER,
                    FIELD_MOVIE_NAME,
                    FIELD_DATE,
                    FIELD_BARCODE_REFERENCE
            );

            try {
                db.execSQL(sqlTableTickets);
            }
            catch(SQLException e){}
		}		
		
		/**
		 * Any version change drops and recreates only tickets and cinemas, losing their rows;
		 * every other table keeps its existing schema and data. Cinema rows come back on the next
		 * insertRegions call.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
            SkApplication.cleanHashCache(context);

			db.execSQL("DROP TABLE IF EXISTS tickets");

            String sqlTableTickets= String.format("CREATE TABLE IF NOT EXISTS %s ( " +
                    "%s INTEGER PRIMARY KEY, " +
                    "%s INTEGER, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT" +
                    ");",
                    TABLE_TICKETS,
                    FIELD_ID,
                    FIELD_REL_BOOKING_ID,
                    FIELD_OFFLINE_PATH,
                    FIELD_SEAT_NUMBERS,
                    FIELD_CINEMA_NAME,
                    FIELD_CINEMA_NUMBER,
                    FIELD_MOVIE_NAME,
                    FIELD_DATE,
                    FIELD_BARCODE_REFERENCE
            );

            try {
                db.execSQL(sqlTableTickets);
            }
            catch(SQLException e){}

            // Rebuilding cinemas gives upgraded databases the uid, barcode_enabled and
            // super_cool_printer columns that insertCinemas binds.
            db.execSQL("DROP TABLE IF EXISTS cinemas");

            String sqlTableCinemas = String.format("CREATE TABLE IF NOT EXISTS %s ("+
                    "%s INTEGER PRIMARY KEY, "+
                    "%s INTEGER, "+
                    "%s TEXT, "+
                    "%s INTEGER, "+
                    "%s TEXT, "+
                    "%s TEXT, "+
                    "%s TEXT, "+
                    "%s TEXT, " +
                    "%s INT, " +
                    "%s INT, " +
                    "%s INT" +
                    ");" ,
                    TABLE_CINEMAS,
                    FIELD_ID,
                    FIELD_UID,
                    FIELD_NAME,
                    FIELD_REGION_ID,
                    FIELD_TYPE_NAME,
                    FIELD_ADDRESS,
                    FIELD_GPS_LAT,
                    FIELD_GPS_LON,
                    FIELD_TYPE,
                    FIELD_SUPER_COOL_PRINTER,
                    FIELD_BARCODE_ENABLED
            );

            try {
                db.execSQL(sqlTableCinemas);
            }
            catch(SQLException e){ e.printStackTrace(); }
		}							
	}

	/*---------------------------------------Global Helper methods---------------------------------------*/
	
	public static String capitalize (String str) {
	    // Title-cases the first character of each whitespace-separated word and lowercases the
	    // rest, so 'hELLO wORLD' becomes 'Hello World'. Whitespace is copied unchanged; null input
	    // throws.
	    int strLen = str.length();
	    
	    StringBuffer buffer = new StringBuffer(strLen);
	    boolean capitalizeNext = true;
	    for (int i = 0; i < strLen; i++) {
	        char ch = str.charAt(i);
	
	        if (Character.isWhitespace(ch)) {
	            buffer.append(ch);
	            capitalizeNext = true;
	        } else if (capitalizeNext) {
	            buffer.append(Character.toTitleCase(ch));
	            capitalizeNext = false;
	        } else {
	            buffer.append(Character.toLowerCase(ch));
	        }
	    }
	    return buffer.toString();
	}

	/**
	 * Formats a byte count with one decimal place, using powers of 1000 and kB, MB… when si is
	 * true, and powers of 1024 with KB, MB… otherwise. For 1536 bytes with si false, exp is 1, the
	 * prefix is 'K' and 1536/1024 = 1.5, giving '1.5 KB'. Values below one unit print as whole
	 * bytes, such as '999 B'.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    // exp is the largest power of unit that does not exceed bytes, and charAt(exp-1) maps 1 to
	    // k/K, 2 to M and so on up to E, which covers every positive long.
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
