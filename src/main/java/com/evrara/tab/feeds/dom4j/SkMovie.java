/*
 * Maps one movie item from the movie feed. Only id and name are required elements; every other
 * child is optional and stays null when missing. Nearly all values, counts and dates included, are
 * kept as raw strings with no parsing, so callers must convert them. The images and trailers
 * children bind to nested SkMovieImage and SkMovieTrailer objects. cinemaPrestigeIds is the only
 * field with a setter, so it alone can change after parsing.
 */
package com.evrara.tab.feeds.dom4j;

import org.simpleframework.xml.Element;

public class SkMovie {
	/**
	 * Required: parsing fails if the id or name element is missing.
	 */
	@Element(name = "id")
	private String id;
	@Element(name = "name")
	private String name;
	@Element(name = "body", required =false)
	private String body;
	/**
	 * The underscored XML names map to camelCase fields, and the text is never turned into a
	 * number.
	 */
	@Element(name = "running_time", required = false)
	private String runningTime;
	@Element(name = "remote", required =false)
	private String remote;
	@Element(name = "release_date", required =false)
	private String releaseDate;
	@Element(name = "release_num", required =false)
	private String releaseNum;
	@Element(name = "coming_soon", required =false)
	private String comingSoon;
	@Element(name = "restriction", required =false)
	private String restriction;
	@Element(name = "restriction_reason", required =false)
	private String restrictionReason;
	@Element(name = "current_date", required =false)
	private String currentDate;
	/**
	 * The images element binds to a single SkMovieImage object, which getMovieImages returns.
	 */
	@Element(name = "images", required =false)
	private SkMovieImage image;
	@Element(name = "trailers", required =false)
	private SkMovieTrailer trailer;
	@Element(name = "nouveau", required =false)
	private String nouveau;
	@Element(name = "performance_count", required =false)
	private String performanceCount;
	@Element(name = "weight_count", required =false)
	private String weightCount;
	/**
	 * genre_ids, cinema_ids and cinema_prestige_ids are each stored as one unsplit string; any
	 * list format inside them is left to callers.
	 */
	@Element(name = "genre_ids", required =false)
	private String genreIds;
	@Element(name = "cinema_ids", required =false)
	private String cinemaIds;
	@Element(name = "cinema_prestige_ids", required =false)
	private String cinemaPrestigeIds;
	@Element(name = "actors", required =false)
	private String actors;
	@Element(name = "directors", required =false)
	private String directors;
	@Element(name = "producers", required =false)
	private String producers;
	@Element(name = "people", required =false)
	private String people;

	public SkMovieImage getMovieImages() {
		return image;
	}

	public SkMovieTrailer getMovieTrailer() {
		return trailer;
	}

	public String getCinemaPrestigeIds() {
		return cinemaPrestigeIds;
	}

	/**
	 * A caller can replace the value read from XML here, so later reads may not match the feed.
	 */
	public void setCinemaPrestigeIds(String cinemaPrestigeIds) {
		this.cinemaPrestigeIds = cinemaPrestigeIds;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBody() {
		return body;
	}

	public String getRunningTime() {
		return runningTime;
	}

	public String getRemote() {
		return remote;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public String getReleaseNum() {
		return releaseNum;
	}

	public String getComingSoon() {
		return comingSoon;
	}

	public String getRestriction() {
		return restriction;
	}

	public String getRestrictionReason() {
		return restrictionReason;
	}

	public String getCurrentDate() {
		return currentDate;
	}

	public String getNouveau()
	{
		return nouveau;
	}
	
	public String getPerformanceCount(){
		return performanceCount;
	}

	public String getWeightCount(){
		return weightCount;
	}
	
	public String getGenreIds()
	{
		return genreIds;
	}
	
	public String getCinemaIds()
	{
		return cinemaIds;
	}
	
	public String getActors() {
		return actors;
	}

	public String getDirectors() {
		return directors;
	}
	
	public String getProducers() {
		return producers;
	}

	public String getPeople() {
		return people;
	}
}
