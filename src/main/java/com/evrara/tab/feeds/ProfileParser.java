/*
 * Talks to a remote profile service for an Android app. Each public operation packs its arguments
 * into name/value pairs. callProfiler or callProfilerGetTickets then joins them into a method=...
 * query, encrypts it with SkEncrypter, fetches the URL through MyHttpGet and parses the reply with
 * dom4j, and the caller reads result, profile_id, profile or section nodes from that reply. Login
 * state is shared through the static SkApplication.profileId and SkApplication.profileSessionId:
 * addProfile sets the id, loginProfileId sets the session, and the update calls send the session
 * back. Failures inside a call are swallowed and show up as 0, false, null or an empty list. The
 * nested classes are plain data holders the parsers fill, and the static validators check email,
 * card and cellphone input locally without any network call.
 */
package com.evrara.tab.feeds;

import android.content.Context;

import com.evrara.tab.Screen;
import com.evrara.tab.SkApplication;
import com.evrara.tab.feeds.dom4j.SkTicket;
import com.evrara.tab.tasks.ProfileEditTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Covers the raw Iterator casts in getProfileSections and loginUser, which walk dom4j element
 * iterators without generics.
 */
@SuppressWarnings("unchecked")
public class ProfileParser {
	
	public static final Pattern PATTERN_VALIDATE_EMAIL = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	/**
	 * Used with matches(), so the whole string must fit one alternative. The first alternative is
	 * a prefix of 0, then 8 or 7, then one of the listed digits, or any two digits, followed by
	 * one of three forms: seven digits, a space or dash with 3 digits then a space or dash with 4
	 * digits, or a separator and seven digits. The other alternatives are a bare run of 10 to 13
	 * digits. For example "082 555 1234" and "0825551234" both match, but "082-5551234x" does not.
	 */
	public static final Pattern PATTERN_VALIDATE_CELLPHONE = Pattern.compile("^(((0[87][12346789])|(\\d{2}))((\\d{7})|( |-)((\\d{3}))( |-)(\\d{4})|( |-)(\\d{7})))|(\\d{10})|(\\d{11})|(\\d{12})|(\\d{13})$");
	
	private final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * One comparator instance is shared by every ProfileParser; getProfileCinemas sorts with it.
	 */
	private static final SkProfileOptionComparator comparator = new SkProfileOptionComparator();
	
	/**
	 * Used only by getTickets, to read the screen size through SkApplication.
	 */
	private Context context;
	
	/**
	 * Does the actual HTTP fetch behind getUrl; it is created once per parser in the constructor.
	 */
	MyHttpGet mHttpGet;
	InputStream rssInputStream;
	
	/**
	 * Cache of the cinema options gathered by getProfileCinemas, without the synthetic "None"
	 * entry that method puts in its return value. editProfileOptions and addProfileOptions fill it
	 * on first use and then append every cached id to their available list.
	 */
	List<SkProfileOption> profileOptionCinemas = null;
	
	public ProfileParser(Context context)
	{
		// No network call happens during construction; the context is kept for the screen-size
		// queries in getTickets.
		this.context = context;
		mHttpGet = new MyHttpGet();
	}
	
	/**
	 * Sends one request to the profile script and returns the parsed reply, or null when the fetch
	 * or the parse fails. Callers read nodes from the result inside their own try blocks, so a
	 * null document surfaces there as an exception and becomes their default return value. The
	 * UnsupportedEncodingException in the signature comes from URLEncoder.
	 */
	public Document callProfiler(String method, List<NameValuePair> parameters) throws UnsupportedEncodingException
	{
		StringBuilder builder = new StringBuilder();
		
		// build query string, each value URL-encoded
		builder.append("method=");
		// The method name is appended as given; only the parameter values below are URL-encoded.
		builder.append(method);
		
		for (NameValuePair param : parameters) {
			if (param.getName() != null && !param.getName().equals(""))
			{
				builder.append("&");
				builder.append(param.getName());
				builder.append("=");
				builder.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
		}
		
		// The whole query string, not each value separately, goes through SkEncrypter, and the
		// result fills the single placeholder of the URL.
		String encrypted = new SkEncrypter().encrypt(builder.toString());
		
		// SkApplication.getVar is given two URL templates and returns the one to use; whichever it
		// returns must keep exactly one %s for the String.format below.
		String sUrl = SkApplication.getVar(
				"http://s2.profiles.example/website/profile/script_newsite.php?params=%s",
				"http://www.profiles.example/profile/script_newsite.php?params=%s");
		
		sUrl = String.format(sUrl, encrypted);
		
		SAXReader reader = new SAXReader();
		Document document = null;
		InputStream is;
		
		try {
			is = getUrl(sUrl);
			// The stream is closed only when the read succeeds; on an exception the catch discards
			// the error and document stays null.
			document = reader.read(is);
			is.close();
		} catch (Exception e) {
		}
		
		return document;
	}
	
	/**
	 * Same flow as callProfiler, but against a different script, with parameter values appended as
	 * given rather than URL-encoded, and with any failure printed before null is returned.
	 */
	public Document callProfilerGetTickets(String method, List<NameValuePair> parameters)
	{
		StringBuilder builder = new StringBuilder();
		
		// build query string
		builder.append("method=");
		builder.append(method);
		
		String encrypted;
		String sUrl;
		
		for (NameValuePair param : parameters) {
			if (param.getName() != null && !param.getName().equals(""))
			{
				builder.append("&");
				builder.append(param.getName());
				builder.append("=");
				builder.append(param.getValue());
			}
		}
		
		encrypted = new SkEncrypter().encrypt(builder.toString());
		sUrl = SkApplication.getVar(
				"http://s1.profiles.example/bapi_2/scriptapps.php?params=%s",
				"http://www.profiles.example/bapi_newsite/scriptapps.php?params=%s");
		sUrl = String.format(sUrl, encrypted);
		
		SAXReader reader = new SAXReader();
		Document document = null;
		InputStream is;
		
		try {
			is = getUrl(sUrl);
			document = reader.read(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return document;
	}
	
	public ArrayList<SkTicket> getTickets(String sessionId)
	{
		Screen screen = Screen.getInstance();
		double ticketWidthCm = 2.0;
		// The requested size is 2 cm converted to pixels by Screen and is sent as both width and
		// height. For instance, at 160 px per cm both parameters would be 320.
		int ticketWidthPx = screen.formatInt(screen.getPxForCm(Screen.Type.WIDTH, ticketWidthCm));

		ArrayList<SkTicket> tickets = new ArrayList<SkTicket>();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Document document;
		int screenWidth;
		int screenHeight;
		
		screenWidth = SkApplication.getScreenWidth(context);
		screenHeight = SkApplication.getScreenHeight(context);
		
		if (screenWidth < screenHeight)
		{
			screenWidth = screenWidth / 2;
		}else{
			screenWidth = screenHeight / 2;
		}
		
		params.add(new BasicNameValuePair("source", "AA"));
		params.add(new BasicNameValuePair("width", Integer.toString(ticketWidthPx)));
		params.add(new BasicNameValuePair("height", Integer.toString(ticketWidthPx)));
		params.add(new BasicNameValuePair("sessionID", sessionId));
		
		try {
			// A null document from callProfilerGetTickets makes parseTickets throw; that lands in
			// the catch and leaves tickets as the empty list created above.
			document = callProfilerGetTickets("GetMovieTickets", params);
			
			tickets = parseTickets(document);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return tickets;
	}

	/**
	 * Maps each MovieTicket element under the absolute path
	 * /xml/GetMovieTicketsResult/MovieTickets to an SkTicket, in document order. A reply without
	 * that path yields an empty list, while a null document throws.
	 */
	public ArrayList<SkTicket> parseTickets(Document document) throws Exception
	{
		ArrayList<SkTicket> tickets = new ArrayList<SkTicket>();
		
		List<?> list = document.selectNodes("/xml/GetMovieTicketsResult/MovieTickets/MovieTicket");
		Iterator<?> iter = list.iterator();
		Element elmTicket;
		
		while (iter.hasNext())
		{
			elmTicket = (Element) iter.next();
			tickets.add(parseTicket(elmTicket));
		}
		
		return tickets;
	}
	
	public SkTicket parseTicket(Element element) throws Exception
	{
		SkTicket ticket;
		
		ticket = new SkTicket();
		
		// elementTextTrim returns null for a missing child, so any absent field stays null on the
		// ticket instead of failing the parse.
		ticket.setCashierPrincipal(element.elementTextTrim("CashierPrincipal"));
		ticket.setComplexId(element.elementTextTrim("ComplexID"));
		ticket.setComplexName(element.elementTextTrim("ComplexName"));
		ticket.setScreenId(element.elementTextTrim("ScreenID"));
		ticket.setScreenName(element.elementTextTrim("ScreenName"));
		ticket.setMovieId(element.elementTextTrim("MovieID"));
		ticket.setMovieName(element.elementTextTrim("MovieName"));
		ticket.setMovieTicketId(element.elementTextTrim("MovieTicketID"));
		ticket.setAdmit(element.elementTextTrim("Admit"));
		ticket.setAgeRestriction(element.elementTextTrim("AgeRestriction"));
		ticket.setPrice(element.elementTextTrim("Price"));
		ticket.setReferenceNumber(element.elementTextTrim("ReferenceNumber"));
		ticket.setRetrievalToken(element.elementTextTrim("RetrievalToken"));
		ticket.setSeats(element.elementTextTrim("Seats"));
		ticket.setShowDateTime(element.elementTextTrim("ShowDateTime"));
		ticket.setSiteId(element.elementTextTrim("SiteID"));
		ticket.setTicketTypes(element.elementTextTrim("TicketTypes"));
		ticket.setAltCurrencyPrice(element.elementTextTrim("AlterateCurrencyPrice"));
		ticket.setAltCurrencySymbol(element.elementTextTrim("AlternateCurrencySymbol"));
		ticket.setBarcodeUrl(element.elementTextTrim("Barcode"));
		ticket.setBarcodeScanned(element.elementTextTrim("BarcodeScanned"));
		ticket.setBookingFee(element.elementTextTrim("BookingFee"));
		ticket.setBarcodeReference(element.elementTextTrim("BarcodeReferenceNumber"));
		
		return ticket;
	}
	
	/**
	 * Returns the "value" attribute of the direct child named nodeName, or null when that child
	 * lacks the attribute. A missing child leaves valueElement null, and the call on it then
	 * throws NullPointerException.
	 */
	public String getValueAttribute(Element element, String nodeName)
	{
		Element valueElement = null;
		
		valueElement = (Element) element.selectSingleNode("./" + nodeName);
		return valueElement.attributeValue("value");
	}
	
	/**
	 * Registers a new profile and returns its id, or 0 on any failure. The parsed profile_id is
	 * written to SkApplication.profileId before it is checked. A reply of 57 sets the shared id
	 * and returns 57. A reply of 0 sets the shared id to 0 and returns 0. A non-numeric reply
	 * throws in parseInt and leaves the shared id unchanged.
	 */
	public int addProfile(boolean receiveInfo, String firstName, String lastName, String email, String gender, String birthday, String cellphone)
	{
		int profileId = 0;
		String strProfileId;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// The flag is sent as "1" or "0", the same text form the result checks compare against.
		params.add(new BasicNameValuePair("receive_info", (receiveInfo) ? "1" : "0"));
		params.add(new BasicNameValuePair("first_name", firstName));
		params.add(new BasicNameValuePair("last_name", lastName));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("gender", gender));
		params.add(new BasicNameValuePair("birthdate", birthday));
		params.add(new BasicNameValuePair("cellphone", cellphone));
		
		// The address and phone fields are sent present but empty, since callProfiler checks only
		// the name of each pair.
		params.add(new BasicNameValuePair("postal_code", ""));
		params.add(new BasicNameValuePair("postal_address_4", ""));
		params.add(new BasicNameValuePair("postal_address_3", ""));
		params.add(new BasicNameValuePair("postal_address_2", ""));
		params.add(new BasicNameValuePair("postal_address_1", ""));
		
		params.add(new BasicNameValuePair("residental_code", ""));
		params.add(new BasicNameValuePair("residental_address_4", ""));
		params.add(new BasicNameValuePair("residental_address_3", ""));
		params.add(new BasicNameValuePair("residental_address_2", ""));
		params.add(new BasicNameValuePair("residental_address_1", ""));
		params.add(new BasicNameValuePair("telephone_work", ""));
		params.add(new BasicNameValuePair("telephone_home", ""));
		
		params.add(new BasicNameValuePair("email", email));
		
		try {
			Document document = null;
			
			document = callProfiler("add_profile", params);
			
			// The // path finds profile_id anywhere in the reply; a null document or a missing
			// node throws here and is absorbed by the catch.
			Node node = document.selectSingleNode("//profile_id");
			strProfileId = node.getText();
			SkApplication.profileId = Integer.parseInt(strProfileId);
			
			if (SkApplication.profileId > 0)
			{
				profileId = SkApplication.profileId;
			}
		} catch (Exception e) {
		}
		
		return profileId;
	}
	
	/**
	 * Sends the edited fields for the shared profile id and session, and returns true only when
	 * the reply's result text is exactly "1". Unlike the option, email and password-reset calls,
	 * this comparison does not trim, so " 1" counts as failure.
	 */
	public boolean editProfile(boolean receiveInfo, String firstName, String lastName, String email, String gender, String birthday, String cellphone)
	{
		boolean updated = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("receive_info", (receiveInfo) ? "1" : "0"));
		params.add(new BasicNameValuePair("first_name", firstName));
		params.add(new BasicNameValuePair("last_name", lastName));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("gender", gender));
		params.add(new BasicNameValuePair("birthdate", birthday));
		params.add(new BasicNameValuePair("cellphone", cellphone));
		
		params.add(new BasicNameValuePair("postal_code", ""));
		params.add(new BasicNameValuePair("postal_address_4", ""));
		params.add(new BasicNameValuePair("postal_address_3", ""));
		params.add(new BasicNameValuePair("postal_address_2", ""));
		params.add(new BasicNameValuePair("postal_address_1", ""));
		
		params.add(new BasicNameValuePair("residental_code", ""));
		params.add(new BasicNameValuePair("residental_address_4", ""));
		params.add(new BasicNameValuePair("residental_address_3", ""));
		params.add(new BasicNameValuePair("residental_address_2", ""));
		params.add(new BasicNameValuePair("residental_address_1", ""));
		params.add(new BasicNameValuePair("telephone_work", ""));
		params.add(new BasicNameValuePair("telephone_home", ""));
		
		params.add(new BasicNameValuePair("email", email));
		
		// id is the shared SkApplication.profileId, set in this file by addProfile, and session is
		// the value loginProfileId stores.
		params.add(new BasicNameValuePair("id", Integer.toString(SkApplication.profileId)));
		params.add(new BasicNameValuePair("session", SkApplication.profileSessionId));
		
		try {
			Document document = null;
			
			document = callProfiler("update_profile", params);
			Node node = document.selectSingleNode("//result");
			if ("1".equals(node.getText()))
			{
				updated = true;
				// edit profile succeeded.
				
				if (ProfileEditTask.profile != null)
				{
					ProfileEditTask.profile.setFirstName(firstName);
					ProfileEditTask.profile.setLastName(lastName);
					ProfileEditTask.profile.setEmail(email);
					ProfileEditTask.profile.setGender(gender);
					ProfileEditTask.profile.setBirthdate(birthday);
					ProfileEditTask.profile.setCellphone(cellphone);
				}
			}else{
				// edit profile failed
			}
		} catch (Exception e) {
		}
		
		return updated;
	}
	
	/**
	 * Changes the password for the shared id and session. On a result of exactly "1" it returns
	 * true and copies the new password into ProfileEditTask.profile when one is held. The current,
	 * new and confirmed passwords are sent as given, so any comparison between new and confirmed
	 * is left to the server.
	 */
	public boolean editPassword(String emailSelf, String currentPassword, String newPassword, String confirmPassword)
	{
		boolean updated = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("password", currentPassword)); //current password
		params.add(new BasicNameValuePair("new_password", newPassword));
		params.add(new BasicNameValuePair("confirm_new_password", confirmPassword));
		params.add(new BasicNameValuePair("email", emailSelf));
		
		params.add(new BasicNameValuePair("id", Integer.toString(SkApplication.profileId)));
		params.add(new BasicNameValuePair("session", SkApplication.profileSessionId));
		
		try {
			Document document = null;
			
			document = callProfiler("update_password", params);
			Node node = document.selectSingleNode("//result");
			
			if ("1".equals(node.getText()))
			{
				updated = true;
				if (ProfileEditTask.profile != null)
				{
					ProfileEditTask.profile.setPassword(newPassword);
				}
			}
		} catch (Exception e) {
		}
		
		return updated;
	}
	
	/**
	 * Builds the three comma-separated strings the section update expects. available lists every
	 * option key seen plus every cached cinema id. selected lists the checked keys plus the
	 * favourite cinemas. order pairs slot numbers with favourite ids. Keys come in the map's
	 * iteration order. Returns true when the trimmed result is "1".
	 */
	public boolean editProfileOptions(
			int profileId,
			boolean receiveInfo,
			Map<String, Boolean> checkedProfileOptions,
			int favouriteCinema1,
			int favouriteCinema2,
			int favouriteCinema3
			)
	{
		boolean updated = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		String sOrder = "";
		String sSelected = "";
		String sAvailable = "";
		
		String sCinemaId;
		
		for (Map.Entry<String, Boolean> entry : checkedProfileOptions.entrySet())
		{
			// The "unsubscribe" key is left out of both available and selected; addProfileOptions
			// has no such exclusion.
			if ("unsubscribe".equals(entry.getKey()))
			{
				// skip unsubscribe
			}else{
				// for each option
				if (sAvailable.length() > 0){
					sAvailable += ",";
				}
				sAvailable += entry.getKey();
				
				if (entry.getValue().booleanValue())
				{
					if (sSelected.length() > 0) {
						sSelected += ",";
					}
					sSelected += entry.getKey();
				}
			}
		}
		
		// ensure favourite cinemas are all selected, and set their order.
		if (favouriteCinema1 > 0)
		{
			// A favourite of 0 or less counts as empty and is skipped, but each remaining slot
			// keeps its fixed number. With favourites 12, 0 and 40, order becomes 1:12,3:40.
			if (sOrder.length() > 0) {
				sOrder += ",";
			}
			if (sSelected.length() > 0) {
				sSelected += ",";
			}
			
			sOrder += "1:";
			sOrder += Integer.toString(favouriteCinema1);
			
			sSelected += ",";
			sSelected += Integer.toString(favouriteCinema1);
		}
		if (favouriteCinema2 > 0)
		{
			if (sOrder.length() > 0) {
				sOrder += ",";
			}
			if (sSelected.length() > 0) {
				sSelected += ",";
			}
			
			sOrder += "2:";
			sOrder += Integer.toString(favouriteCinema2);
			
			sSelected += ",";
			sSelected += Integer.toString(favouriteCinema2);
		}
		if (favouriteCinema3 > 0)
		{
			if (sOrder.length() > 0) {
				sOrder += ",";
			}
			if (sSelected.length() > 0) {
				sSelected += ",";
			}
			
			sOrder += "3:";
			sOrder += Integer.toString(favouriteCinema3);
			
			sSelected += ",";
			sSelected += Integer.toString(favouriteCinema3);
		}
		
		// The network call is made only once per parser, because getProfileCinemas also refills
		// the cache field.
		if (profileOptionCinemas == null)
		{
			getProfileCinemas();
		}
		
		if (profileOptionCinemas != null)
		{
			// The favourites become strings so they can be compared with option ids, which are
			// text; an empty favourite becomes "0".
			String sCinemaIdToCheck1 = Integer.toString(favouriteCinema1);
			String sCinemaIdToCheck2 = Integer.toString(favouriteCinema2);
			String sCinemaIdToCheck3 = Integer.toString(favouriteCinema3);
			
			// Every cached cinema id is offered as available, and each one equal to a favourite is
			// also appended to selected.
			for (int i = 0; i < profileOptionCinemas.size(); i++)
			{
				SkProfileOption cinemaOption = profileOptionCinemas.get(i);
				sCinemaId = cinemaOption.getId();
				
				sAvailable += ",";
				sAvailable += sCinemaId;
				
				if (sCinemaId.equals(sCinemaIdToCheck1) || sCinemaId.equals(sCinemaIdToCheck2) || sCinemaId.equals(sCinemaIdToCheck3))
				{
					sSelected += ",";
					sSelected += sCinemaId;
				}
			}
		}
		
		params.add(new BasicNameValuePair("order", sOrder));
		params.add(new BasicNameValuePair("selected", sSelected));
		params.add(new BasicNameValuePair("available", sAvailable));

		params.add(new BasicNameValuePair("id", Integer.toString(profileId)));
		// Unlike addProfileOptions, the update also sends the shared session.
		params.add(new BasicNameValuePair("session", SkApplication.profileSessionId));
		
		try {
			Document document = null;
			document = callProfiler("update_profile_sections", params);
			Node node = document.selectSingleNode("//result");
			
			// The result is trimmed, so whitespace around "1" in the reply node still counts as
			// success.
			updated = node.getText().trim().equals("1") ? true : false;
		} catch (Exception e) {
		}
		
		return updated;
	}

	/**
	 * Same string building as editProfileOptions, for a new profile. Every map key, including any
	 * "unsubscribe" key, is listed as available. Only the id passed in is sent, with no session.
	 */
	public boolean addProfileOptions(
			int profileId,
			boolean receiveInfo,
			Map<String, Boolean> checkedProfileOptions,
			int favouriteCinema1,
			int favouriteCinema2,
			int favouriteCinema3
			)
	{
		boolean updated = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		String sOrder = "";
		String sSelected = "";
		String sAvailable = "";
		
		String sCinemaId;
		
		for (Map.Entry<String, Boolean> entry : checkedProfileOptions.entrySet())
		{
			// for each option
			if (sAvailable.length() > 0){
				sAvailable += ",";
			}
			sAvailable += entry.getKey();
			
			if (entry.getValue().booleanValue())
			{
				if (sSelected.length() > 0) {
					sSelected += ",";
				}
				sSelected += entry.getKey();
			}
		}
		
		// ensure favourite cinemas are all selected, and set their order.
		if (favouriteCinema1 > 0)
		{
			// sOrder is still empty at this point, so the first slot needs no leading comma.
			sOrder += "1:";
			sOrder += Integer.toString(favouriteCinema1);
			
			sSelected += ",";
			sSelected += Integer.toString(favouriteCinema1);
		}
		if (favouriteCinema2 > 0)
		{
			if (sOrder.length() > 0) {
				sOrder += ",";
			}
			
			sOrder += "2:";
			sOrder += Integer.toString(favouriteCinema2);
			
			sSelected += ",";
			sSelected += Integer.toString(favouriteCinema2);
		}
		if (favouriteCinema3 > 0)
		{
			if (sOrder.length() > 0) {
				sOrder += ",";
			}
			
			sOrder += "3:";
			sOrder += Integer.toString(favouriteCinema3);
			
			sSelected += ",";
			sSelected += Integer.toString(favouriteCinema3);
		}
		
		// As in editProfileOptions, the cinema list is fetched only when the cache field is still
		// null.
		if (profileOptionCinemas == null)
		{
			getProfileCinemas();
		}
		
		if (profileOptionCinemas != null)
		{
			String sCinemaIdToCheck1 = Integer.toString(favouriteCinema1);
			String sCinemaIdToCheck2 = Integer.toString(favouriteCinema2);
			String sCinemaIdToCheck3 = Integer.toString(favouriteCinema3);
			
			SkProfileOption cinemaOption;
			for (int i = 0; i < profileOptionCinemas.size(); i++)
			{
				cinemaOption = profileOptionCinemas.get(i);
				sCinemaId = cinemaOption.getId();
				
				sAvailable += ",";
				sAvailable += sCinemaId;
				
				if (sCinemaId.equals(sCinemaIdToCheck1) || sCinemaId.equals(sCinemaIdToCheck2) || sCinemaId.equals(sCinemaIdToCheck3))
				{
					sSelected += ",";
					sSelected += sCinemaId;
				}
			}
		}
		
		params.add(new BasicNameValuePair("order", sOrder));
		params.add(new BasicNameValuePair("selected", sSelected));
		params.add(new BasicNameValuePair("available", sAvailable));

		params.add(new BasicNameValuePair("id", Integer.toString(profileId)));
		
		try {
			Document document = null;
			document = callProfiler("add_profile_sections", params);
			Node node = document.selectSingleNode("//result");
			
			updated = node.getText().trim().equals("1") ? true : false;
		} catch (Exception e) {
		}
		
		return updated;
	}
	
	public List<SkProfileSection> getProfileCommunications()
	{
		// Returns the sections under parent id 2, or null if none came back.
		return getProfileSections("2");
	}
	
	public List<SkProfileSection> getProfileGenres()
	{
		// Returns the sections under parent id 4, or null if none came back.
		return getProfileSections("4");
	}
	
	/**
	 * Flattens the options of every section under parent id 3 into one name-sorted list, and
	 * returns it with a synthetic "None" option of id "0" in front. The field profileOptionCinemas
	 * is replaced with a fresh empty list first. So if the section fetch fails, the method returns
	 * null while the field is left empty rather than null, and later option calls then append no
	 * cinema ids.
	 */
	public List<SkProfileOption> getProfileCinemas()
	{
		profileOptionCinemas = new ArrayList<SkProfileOption>();
		SkProfileOption profileOption;
		List<SkProfileSection> cinemas;
		String sCinemaType;
		
		try {
			cinemas = getProfileSections("3");
			
			if (cinemas == null)
			{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		for (int i = 0; i < cinemas.size(); i++)
		{
			SkProfileSection cinemaType = cinemas.get(i);
			
			sCinemaType = cinemaType.getName();
			if (sCinemaType == null) {
				sCinemaType = "";
			}
			
			// Two fixed words are removed and the rest trimmed, so a section name such as "Nouveau
			// Cinema" reduces to "Nouveau" for the test below.
			sCinemaType = sCinemaType.replace("Ster-Kinekor", "").replace("Cinema", "").trim();
			
			List<SkProfileOption> cinemaOptions = cinemaType.getOptions();
			if (cinemaOptions != null)
			{
				for (int j=0; j<cinemaOptions.size(); j++)
				{
					profileOption = cinemaOptions.get(j);
					
					String sName = profileOption.getName();
					
					if (sCinemaType.equals("Nouveau")) {
						// The option objects are changed in place: an option named "Hall A" in
						// that section becomes "Hall A (Nouveau)".
						sName += " (Nouveau)";
					}
					
					profileOption.setName(sName);
					
					profileOptionCinemas.add(profileOption);
				}
			}
		}
		// Sorting happens before "None" is added, so "None" stays first whatever its name would
		// sort to.
		Collections.sort(profileOptionCinemas, comparator);
		
		List<SkProfileOption> resultProfileOptionCinemas = new ArrayList<SkProfileOption>();
		
		SkProfileOption none = new SkProfileOption();
		none.setId("0");
		none.setName("None");
		none.setSelected("0");
		resultProfileOptionCinemas.add(none);
		
		for(SkProfileOption cinemaOption: profileOptionCinemas)
		{
			resultProfileOptionCinemas.add(cinemaOption);
		}
			
		return resultProfileOptionCinemas;
	}
	
	/**
	 * Requests the section tree under parentId. Each root-level sections element becomes an
	 * SkProfileSection, and each of its children elements becomes an SkProfileOption. id and
	 * session are sent only when a positive profile id and a non-blank session exist, so the call
	 * also works before login. Returns null both when the request fails and when no sections
	 * element is found, so a non-null result is never empty.
	 */
	public List<SkProfileSection> getProfileSections(String parentId)
	{
		List<SkProfileSection> listSections;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Document document;
		
		if (SkApplication.profileId > 0 && SkApplication.profileSessionId != null && !SkApplication.profileSessionId.trim().equals(""))
		{
			params.add(new BasicNameValuePair("id", Integer.toString(SkApplication.profileId)));
			params.add(new BasicNameValuePair("session", SkApplication.profileSessionId));
		}
		params.add(new BasicNameValuePair("tree", "1"));
		params.add(new BasicNameValuePair("parent_id", parentId));
		
		try {
			document = callProfiler("get_profile_sections", params);
			listSections = new ArrayList<SkProfileSection>();
			
			SkProfileSection profileSection;
			SkProfileOption profileOption;
			Element eSection;
			Element eOption;
			Iterator iSections;
			Iterator iOptions;
			
			iSections = document.getRootElement().elementIterator("sections");
			while (iSections.hasNext())
			{
				eSection = (Element) iSections.next();
				profileSection = new SkProfileSection();
				
				// valueOf evaluates a relative XPath and yields an empty string when the child is
				// missing. So absent fields become "" rather than null, and an option whose reply
				// lacks selected or order gets "" instead of the class defaults "0" and "999".
				profileSection.setId(eSection.valueOf("id"));
				profileSection.setName(eSection.valueOf("name"));
				
				iOptions = eSection.elementIterator("children");
				while (iOptions.hasNext())
				{
					eOption = (Element) iOptions.next();
					profileOption = new SkProfileOption();
					
					profileOption.setId(eOption.valueOf("id"));
					profileOption.setName(eOption.valueOf("name"));
					profileOption.setBody(eOption.valueOf("body"));
					profileOption.setSelected(eOption.valueOf("selected"));
					profileOption.setOrder(eOption.valueOf("order"));
					
					profileSection.addOption(profileOption);
				}
				
				listSections.add(profileSection);
			}
			
			if (listSections.size() < 1)
			{
				return null;
			}
			
		} catch (Exception e) {
			listSections = null;
		}
		
		return listSections;
	}
	
	/**
	 * Returns true only when the reply's result trims to "1". A failed request also returns false,
	 * so a failure cannot be told apart from any other result.
	 */
	public boolean checkEmail(String email)
	{
		String sResult;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Document document;
		boolean exists = false;
		
		params.add(new BasicNameValuePair("email", email));
		
		try {
			document = callProfiler("check_email", params);
			
			sResult = document.selectSingleNode("//result").getText();
			exists = sResult.trim().equals("1") ? true : false;
		} catch (Exception e) {
		}
		
		return exists;
	}
	
	/**
	 * Same pattern as checkEmail against forgotten_password: true only for a trimmed result of
	 * "1", false for anything else, including failure.
	 */
	public boolean forgotPassword(String email)
	{
		String sResult;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Document document;
		boolean sent = false;
		
		params.add(new BasicNameValuePair("email", email));
		
		try {
			document = callProfiler("forgotten_password", params);
			
			sResult = document.selectSingleNode("//result").getText();
			if (sResult.trim().equals("1"))
			{
				sent = true;
			}else{
				sent = false;
			}
		} catch (Exception e) {
		}
		
		return sent;
	}
	
	/**
	 * Logs in with email and password and returns one SkProfile per root-level profiles element,
	 * filling only id, the names, email and the two mc fields. A failed request or unreadable
	 * reply returns an empty list, so callers cannot tell a failure from no matches. Shared login
	 * state is not changed here.
	 */
	public List<SkProfile> loginUser(String email, String password)
	{
		List<SkProfile> listProfiles;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Document document;
		
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		
		try {
			document = callProfiler("login_user_pass", params);
			
			listProfiles = new ArrayList<SkProfile>();
			
			SkProfile profile;
			Element eProfile;
			Iterator iProfiles;
			
			iProfiles = document.getRootElement().elementIterator("profiles");
			while (iProfiles.hasNext())
			{
				eProfile = (Element) iProfiles.next();
				profile = new SkProfile();
				
				profile.setId(eProfile.valueOf("id"));
				profile.setFirstName(eProfile.valueOf("first_name"));
				profile.setLastName(eProfile.valueOf("last_name"));
				profile.setEmail(eProfile.valueOf("email"));
				profile.setMcType(eProfile.valueOf("mc_type"));
				profile.setMcNumber(eProfile.valueOf("mc_number"));
				
				listProfiles.add(profile);
			}
			
		} catch (Exception e) {
			listProfiles = new ArrayList<SkProfile>(); 
		}
		
		return listProfiles;
	}
	
	/**
	 * Loads the full profile for profileId and stores the reply's session in
	 * SkApplication.profileSessionId for the later update calls. Returns null when the request
	 * fails or the reply lacks a profile node.
	 */
	public SkProfile loginProfileId(int profileId)
	{
		SkProfile profile = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Document document;
		
		params.add(new BasicNameValuePair("id", Integer.toString(profileId)));
		
		// An empty stored session is not sent, which lets the first login run without one.
		if (!"".equals(SkApplication.profileSessionId))
		{
			params.add(new BasicNameValuePair("session", SkApplication.profileSessionId));
		}
		
		try {
			document = callProfiler("login_profile", params);
			
			profile = new SkProfile();
			
			Node nProfile;
			String sessionId;
			
			nProfile = document.selectSingleNode("//profile");
			
			profile.setId(nProfile.valueOf("id"));
			profile.setFirstName(nProfile.valueOf("first_name"));
			profile.setLastName(nProfile.valueOf("last_name"));
			profile.setBirthdate(nProfile.valueOf("birthdate"));
			profile.setEmail(nProfile.valueOf("email"));
			profile.setGender(nProfile.valueOf("gender"));
			profile.setCellphone(nProfile.valueOf("cellphone"));
			profile.setReceiveInfo(nProfile.valueOf("receive_info"));
			profile.setPassword(nProfile.valueOf("password"));
			profile.setBlacklisted(nProfile.valueOf("blacklisted"));
			profile.setMcNumber(nProfile.valueOf("mc_number"));
			profile.setMcActivation(nProfile.valueOf("mc_activation"));
			profile.setMcType(nProfile.valueOf("mc_type"));
			profile.setMcStartDate(nProfile.valueOf("mc_start_date"));
			profile.setMcEndDate(nProfile.valueOf("mc_end_date"));
			
			// The session is stored only after every profile field is read; if the reply has no
			// session node, getText throws, the method returns null and the previous shared
			// session stays.
			sessionId = document.selectSingleNode("//session").getText();
			SkApplication.profileSessionId = sessionId;
			
		} catch (Exception e) {
			profile = null;
		}
		
		return profile;
	}
	
	public static boolean validateEmail(String email)
	{
		Matcher matcher;
		
		// Uses a full-string match; a null email throws NullPointerException from the matcher.
		matcher = PATTERN_VALIDATE_EMAIL.matcher(email);
		return matcher.matches();
	}
	
	// requires at least 8 digits once non-digits are stripped
	public static boolean validateClubCardNumber(String clubCardNumber)
	{
		// Examples: "1234-5678" strips to eight digits and passes, "1234 567" keeps seven and
		// fails, and null or "" fail before any stripping.
		if (clubCardNumber == null)
		{
			return false;
		}else if ("".equals(clubCardNumber))
		{
			return false;
		}else {
			clubCardNumber = clubCardNumber.replaceAll("[^0-9]+", "");
			
			if (clubCardNumber.length() < 8)
			{
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean validateCellphoneNumber(String cellphoneNumber)
	{
		Matcher matcher;
		
		// Separators are accepted only where the pattern allows a space or dash, so "082.555.1234"
		// fails even though it has ten digits. A null input throws, as in validateEmail.
		matcher = PATTERN_VALIDATE_CELLPHONE.matcher(cellphoneNumber);
		
		return matcher.matches();
	}
	
	/**
	 * Any failure in MyHttpGet is discarded and null is returned. callProfiler and
	 * callProfilerGetTickets pass that result to the reader inside their try blocks, so the
	 * failure reaches them there.
	 */
	public InputStream getUrl(String url) throws IOException {
		InputStream ret = null;
		try {
			ret = mHttpGet.getUrl(url);
		} catch(Exception e) {
		}
		return ret;
	}
	
	/**
	 * Helper that pretty-prints a document to standard output; a null document prints nothing and
	 * write errors are ignored.
	 */
	public void printDocument(Document document)
	{
		if (document != null)
		{
			OutputFormat format = OutputFormat.createPrettyPrint();
			
			XMLWriter writer;
			
			try {
				writer = new XMLWriter(System.out, format);
				writer.write(document);
				writer.close();
			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			}
		}
		
	}
	
	/**
	 * Holds one selectable option. selected and order are strings that default to "0" and "999"
	 * unless set. toString returns the name, so the object can be shown directly as text.
	 */
	static public class SkProfileOption {
		private String id;
		private String name;
		private String body;
		private String selected = "0";
		private String order = "999";
		
		@Override
		public String toString() {
			return this.getName();
		}
		
		public String getId() {
			return this.id;
		}
		
		public void setId(String value) {
			this.id = value;
		}
		
		public String getName() {
			return this.name;
		}
		
		public void setName(String value) {
			this.name = value;
		}
		
		public String getBody() {
			return this.body;
		}
		
		public void setBody(String value) {
			this.body = value;
		}
		
		public void setSelected(String value) {
			this.selected = value;
		}
		
		public String getSelected() {
			return this.selected;
		}
		
		public void setOrder(String value) {
			this.order = value;
		}
		
		public String getOrder() {
			return this.order;
		}
	}
	
	/**
	 * Groups options under one section. addOption relies on contains, and SkProfileOption does not
	 * override equals, so only the very same object is rejected; two options with equal ids are
	 * both kept.
	 */
	static public class SkProfileSection {
		private String id;
		private String name;
		private List<SkProfileOption> options = new ArrayList<SkProfileOption>();
		
		public String getId() {
			return this.id;
		}
		
		public void setId(String value) {
			this.id = value;
		}
		
		public String getName() {
			return this.name;
		}
		
		public void setName(String value) {
			this.name = value;
		}
		
		public List<SkProfileOption> getOptions() {
			return this.options;
		}
		
		public void addOption(SkProfileOption value) {
			if (!this.options.contains(value)) {
				this.options.add(value);
			}
		}
	}
	
	static public class SkProfileOptionComparator implements Comparator<SkProfileOption> {

		@Override
		public int compare(SkProfileOption o1, SkProfileOption o2) {
			// Uses String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha" because
			// uppercase letters have lower code points.
			return o1.getName().compareTo(o2.getName());
		}
		
	}
	
	/**
	 * Profile data with public fields and accessors. loginUser fills only id, the names, email,
	 * mcType and mcNumber, while loginProfileId fills every field except mcId. mcNumber starts as
	 * "0" rather than null.
	 */
	static public class SkProfile {
		public String id = null;
		public String firstName = null;
		public String lastName = null;
		public String email = null;
		public String mcType = null;
		public String mcNumber = "0";
		
		public String birthdate = null;
		public String gender = null;
		public String cellphone = null;
		public String receiveInfo = null;
		public String password = null;
		public String blacklisted = null;
		public String mcId = null;
		public String mcActivation = null;
		public String mcStartDate = null;
		public String mcEndDate = null;
		
		public String getId() {
			return this.id;
		}
		
		public String getFirstName() {
			return this.firstName;
		}
		
		public String getLastName() {
			return this.lastName;
		}
		
		public String getFullName() {
			String fullName;
			
			// The space-joined result is trimmed, so "Ann" with an empty last name gives "Ann" and
			// not "Ann ".
			fullName = String.format("%s %s", firstName, lastName);
			
			return fullName.trim();
		}
		
		public String getEmail() {
			return this.email;
		}
		
		public String getMcType() {
			return this.mcType;
		}
		
		public String getMcNumber() {
			return this.mcNumber;
		}
		
		public void setId(String id) {
			this.id = id;
		}
		
		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}
		
		public void setLastName(String lastName) {
			this.lastName = lastName;
		}
		
		public void setEmail(String email) {
			this.email = email;
		}
		
		public void setMcType(String mcType) {
			this.mcType = mcType;
		}
		
		public void setMcNumber(String mcNumber){
			this.mcNumber = mcNumber;
		}
		
		public String getBirthdate() {
			return this.birthdate;
		}
		
		public String getGender() {
			return this.gender;
		}
		
		public String getCellphone() {
			return this.cellphone;
		}
		
		public String getReceiveInfo() {
			return this.receiveInfo;
		}
		
		public String getPassword() {
			return this.password;
		}
		
		public String getBlacklisted() {
			return this.blacklisted;
		}
		
		public String getMcId() {
			return this.mcId;
		}
		
		public String getMcActivation() {
			return this.mcActivation;
		}
		
		public String getMcStartDate() {
			return this.mcStartDate;
		}
		
		public String getMcEndDate() {
			return this.mcEndDate;
		}
		
		public void setBirthdate(String birthdate) {
			this.birthdate = birthdate;
		}
		
		public void setGender(String gender) {
			this.gender = gender;
		}
		
		public void setCellphone(String cellphone) {
			this.cellphone = cellphone;
		}
		
		public void setReceiveInfo(String receiveInfo) {
			this.receiveInfo = receiveInfo;
		}
		
		public void setPassword(String password) {
			this.password = password;
		}
		
		public void setBlacklisted(String blacklisted) {
			this.blacklisted = blacklisted;
		}
		
		public void setMcId(String mcId) {
			this.mcId = mcId;
		}
		
		public void setMcActivation(String mcActivation) {
			this.mcActivation = mcActivation;
		}
		
		public void setMcStartDate(String mcStartDate) {
			this.mcStartDate = mcStartDate;
		}
		
		public void setMcEndDate(String mcEndDate) {
			this.mcEndDate = mcEndDate;
		}
	}
}
