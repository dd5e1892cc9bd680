package com.evrara.tab.feeds.dom4j;

/**
 * Plain holder for one booked ticket; it has no XML annotations and is filled through its setters.
 */
public class SkTicket {
	
	/**
	 * The numeric ids, admit, price and referenceNumber default to 0 until set.
	 */
	private String cashierPrincipal;
	private int complexId;
	private String complexName;
	private int screenId;
	private String screenName;	
	private int movieId;
	private String movieName;
	private int movieTicketId;
	private int admit;
	private String ageRestriction;
	private float price;
	private int referenceNumber;
	private String retrievalToken;
	private String seats;
	private String showDateTime;
	private String siteId;
	private String ticketTypes;
	private float altCurrencyPrice;
	private String altCurrencySymbol;
	private String barcodeUrl;
	private String barcodeLocalPath;
	private boolean barcodeScanned;
	
	/**
	 * Kept as a string, unlike price, and never parsed.
	 */
	private String bookingFee;
	
	private String barcodeReference;
	
	

	/**
	 * @param cashierPrincipal the cashierPrincipal to set
	 */
	public void setCashierPrincipal(String cashierPrincipal) {
		this.cashierPrincipal = cashierPrincipal;
	}

	/**
	 * @param complexId the complexId to set
	 */
	public void setComplexId(int complexId) {
		this.complexId = complexId;
	}

	/**
	 * @param complexId the complexId to set
	 * @throws NumberFormatException
	 */
	public void setComplexId(String complexId) throws NumberFormatException{
		// Integer.parseInt accepts only a plain decimal integer such as "12"; null, empty, " 12"
		// or "12.0" throw NumberFormatException and keep the old value.
		this.complexId = Integer.parseInt(complexId);
	}	
	/**
	 * @param complexName the complexName to set
	 */
	public void setComplexName(String complexName) {
		this.complexName = complexName;
	}

	/**
	 * @param screenId the screenId to set
	 */
	public void setScreenId(int screenId) {
		this.screenId = screenId;
	}
	/**
	 * @param screenId the screenId to set
	 * @throws NumberFormatException
	 */
	public void setScreenId(String screenId) throws NumberFormatException{
		this.screenId = Integer.parseInt(screenId);
	}
	/**
	 * @param screenName the screenName to set
	 */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * @param movieId the movieId to set
	 */
	public void setMovieId(int movieId) {
		this.movieId = movieId;
	}
	/**
	 * @param movieId the movieId to set
	 * @throws NumberFormatException
	 */
	public void setMovieId(String movieId) throws NumberFormatException{
		this.movieId = Integer.parseInt(movieId);
	}	
	/**
	 * @param movieName the movieName to set
	 */
	public void setMovieName(String movieName) {
		this.movieName = movieName;
	}

	/**
	 * @param movieTicketId the movieTicketId to set
	 */
	public void setMovieTicketId(int movieTicketId) {
		this.movieTicketId = movieTicketId;
	}
	/**
	 * @param movieTicketId the movieTicketId to set
	 * @throws NumberFormatException
	 */
	public void setMovieTicketId(String movieTicketId) throws NumberFormatException{
		this.movieTicketId = Integer.parseInt(movieTicketId);
	}

	/**
	 * @param admit the admit to set
	 */
	public void setAdmit(int admit) {
		this.admit = admit;
	}

	/**
	 * @param admit the admit to set
	 */
	public void setAdmit(String admit) throws NumberFormatException{
		this.admit = Integer.parseInt(admit);
	}
	
	/**
	 * @param ageRestriction the ageRestriction to set
	 */
	public void setAgeRestriction(String ageRestriction) {
		this.ageRestriction = ageRestriction;
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(float price) {
		this.price = price;
	}

	/**
	 * @param price the price to set
	 * @throws NumberFormatException
	 */
	public void setPrice(String price) throws NumberFormatException{
		// Accepts forms such as "45.50" or " 45.5 ", since Float.parseFloat trims whitespace; null
		// throws NullPointerException instead.
		this.price = Float.parseFloat(price);
	}
	
	/**
	 * @param referenceNumber the referenceNumber to set
	 */
	public void setReferenceNumber(int referenceNumber) {
		this.referenceNumber = referenceNumber;
	}
	
	/**
	 * @param referenceNumber the referenceNumber to set
	 * @throws NumberFormatException
	 */
	public void setReferenceNumber(String referenceNumber) throws NumberFormatException {
		this.referenceNumber = Integer.parseInt(referenceNumber);
	}

	/**
	 * @param retrievalToken the retrievalToken to set
	 */
	public void setRetrievalToken(String retrievalToken) {
		this.retrievalToken = retrievalToken;
	}

	/**
	 * @param seats the seats to set
	 */
	public void setSeats(String seats) {
		this.seats = seats;
	}

	/**
	 * @param showDateTime the showDateTime to set
	 */
	public void setShowDateTime(String showDateTime) {
		this.showDateTime = showDateTime;
	}

	/**
	 * @param siteId the siteId to set
	 */
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	/**
	 * @param ticketTypes the ticketTypes to set
	 */
	public void setTicketTypes(String ticketTypes) {
		this.ticketTypes = ticketTypes;
	}

	/**
	 * @param altCurrencyPrice the altCurrencyPrice to set
	 */
	public void setAltCurrencyPrice(float altCurrencyPrice) {
		this.altCurrencyPrice = altCurrencyPrice;
	}
	
	/**
	 * @param altCurrencyPrice the altCurrencyPrice to set
	 * @throws NumberFormatException
	 */
	public void setAltCurrencyPrice(String altCurrencyPrice) throws NumberFormatException {
		this.altCurrencyPrice = Float.parseFloat(altCurrencyPrice);
	}
	/**
	 * @param altCurrencySymbol the altCurrencySymbol to set
	 */
	public void setAltCurrencySymbol(String altCurrencySymbol) {
		this.altCurrencySymbol = altCurrencySymbol;
	}

	/**
	 * @param barcodeUrl the barcodeUrl to set
	 */
	public void setBarcodeUrl(String barcodeUrl) {
		this.barcodeUrl = barcodeUrl;
	}

	/**
	 * @param barcodeLocalPath the barcodeLocalPath to set
	 */
	public void setBarcodeLocalPath(String barcodeLocalPath) {
		this.barcodeLocalPath = barcodeLocalPath;
	}

	/**
	 * @param barcodeScanned the barcodeScanned to set
	 */
	public void setBarcodeScanned(boolean barcodeScanned) {
		this.barcodeScanned = barcodeScanned;
	}

	/**
	 * Case and surrounding spaces are ignored, so " TRUE " gives true and any other text gives
	 * false; null throws NullPointerException.
	 */
	public void setBarcodeScanned(String barcodeScanned){
		if(barcodeScanned.trim().toLowerCase().equals("true"))
			this.barcodeScanned = true;
		else 
			this.barcodeScanned = false;
	}
	
	public void setBookingFee(String bookingFee){
		this.bookingFee=bookingFee;
	}
	
	public void setBarcodeReference(String reference){
		this.barcodeReference=reference;
	}
	/**
	 * @return the cashierPrincipal
	 */
	public String getCashierPrincipal() {
		return cashierPrincipal;
	}

	/**
	 * @return the complexId
	 */
	public int getComplexId() {
		return complexId;
	}

	/**
	 * @return the complexName
	 */
	public String getComplexName() {
		return complexName;
	}

	/**
	 * @return the screenId
	 */
	public int getScreenId() {
		return screenId;
	}

	/**
	 * @return the screenName
	 */
	public String getScreenName() {
		return screenName;
	}

	/**
	 * @return the movieId
	 */
	public int getMovieId() {
		return movieId;
	}

	/**
	 * @return the movieName
	 */
	public String getMovieName() {
		return movieName;
	}

	/**
	 * @return the movieTicketId
	 */
	public int getMovieTicketId() {
		return movieTicketId;
	}

	/**
	 * @return the admit
	 */
	public int getAdmit() {
		return admit;
	}

	/**
	 * @return the ageRestriction
	 */
	public String getAgeRestriction() {
		return ageRestriction;
	}

	/**
	 * @return the price
	 */
	public float getPrice() {
		return price;
	}

	/**
	 * @return the referenceNumber
	 */
	public int getReferenceNumber() {
		return referenceNumber;
	}

	/**
	 * @return the retrievalToken
	 */
	public String getRetrievalToken() {
		return retrievalToken;
	}

	/**
	 * @return the seats
	 */
	public String getSeats() {
		return seats;
	}

	/**
	 * @return the showDateTime
	 */
	public String getShowDateTime() {
		return showDateTime;
	}

	/**
	 * @return the siteId
	 */
	public String getSiteId() {
		return siteId;
	}

	/**
	 * @return the ticketTypes
	 */
	public String getTicketTypes() {
		return ticketTypes;
	}

	/**
	 * @return the altCurrencyPrice
	 */
	public float getAltCurrencyPrice() {
		return altCurrencyPrice;
	}

	/**
	 * @return the altCurrencySymbol
	 */
	public String getAltCurrencySymbol() {
		return altCurrencySymbol;
	}

	/**
	 * @return the barcodeUrl
	 */
	public String getBarcodeUrl() {
		return barcodeUrl;
	}

	/**
	 * @return the barcodeLocalPath
	 */
	public String getBarcodeLocalPath() {
		return barcodeLocalPath;
	}

	/**
	 * @return the barcodeScanned
	 */
	public boolean isBarcodeScanned() {
		return barcodeScanned;
	}
	
	public String getBookingFee() {
		return bookingFee;
	}
	
	/**
	 * Joins movie name, show time and seats with spaces, then takes the URL's extension: "a.png"
	 * gives "... .png". It throws if the URL is null or has no dot, and the other fields may bring
	 * characters that are not valid in a filename.
	 */
	public String getBarcodeFileName(){
		return getMovieName()+" "+getShowDateTime()+" "+getSeats()+ getBarcodeUrl().substring(getBarcodeUrl().lastIndexOf("."));
	}
	
	public String getBarcodeReference(){
		return barcodeReference;
	}

	@Override
	public String toString() {
		return "SkTicket [getCashierPrincipal()=" + getCashierPrincipal()
				+ ", getComplexId()=" + getComplexId()
				+ ", getComplexName()=" + getComplexName() + ", getScreenId()="
				+ getScreenId() + ", getScreenName()=" + getScreenName()
				+ ", getMovieId()=" + getMovieId() + ", getMovieName()="
				+ getMovieName() + ", getMovieTicketId()="
				+ getMovieTicketId() + ", getAdmit()=" + getAdmit()
				+ ", getAgeRestriction()=" + getAgeRestriction()
				+ ", getPrice()=" + getPrice() + ", getReferenceNumber()="
				+ getReferenceNumber() + ", getRetrievalToken()="
				+ getRetrievalToken() + ", getSeats()=" + getSeats()
				+ ", getShowDateTime()=" + getShowDateTime() + ", getSiteId()="
				+ getSiteId() + ", getTicketTypes()=" + getTicketTypes()
				+ ", getAltCurrencyPrice()=" + getAltCurrencyPrice()
				+ ", getAltCurrencySymbol()=" + getAltCurrencySymbol()
				+ ", getBarcodeUrl()=" + getBarcodeUrl()
				+ ", getBarcodeLocalPath()=" + getBarcodeLocalPath()
				+ ", isBarcodeScanned()=" + isBarcodeScanned()
				+ ", getBookingFee()=" + getBookingFee()
				+"]";
	}
}
