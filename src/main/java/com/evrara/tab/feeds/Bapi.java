package com.evrara.tab.feeds;

import android.content.Context;
import android.text.TextUtils;

import com.evrara.tab.SkApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The booking API: one operation of the booking script per method, sent as
 * method=Name&sessionID=...&name=value... through ProfileParser.callProfilerGetTickets. The reply is
 * <xml><NameResult>...</NameResult></xml>; a refusal holds <Error>, whose text goes to errors.
 */
public class Bapi {

	public String errors = "";
	public List<String> discountedCards = new ArrayList<String>();
	
	private ProfileParser parser;
	
	public Bapi(Context context)
	{
		parser = new ProfileParser(context);
	}
	
	/**
	 * Sends one operation with the session id and the given names and values; gives its result
	 * element, or null when there is no reply or the reply is a refusal.
	 */
	private Element call(String method, String... namesAndValues)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Every call carries the current session id; newSession replaces it for the calls after
		// it.
		params.add(new BasicNameValuePair("sessionID", SkApplication.bapiSessionId));
		
		// Names and values alternate; an odd count throws ArrayIndexOutOfBoundsException on the
		// last name.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		
		Document document = parser.callProfilerGetTickets(method, params);
		// e.g. "NewSession" reads /xml/NewSessionResult; a reply without that element also gives
		// null.
		Element result = document == null ? null : (Element) document.selectSingleNode("/xml/" + method + "Result");
		
		if (result != null && result.element("Error") != null)
		{
			// errors is only written on a refusal, so it holds the last refusal's text across
			// later calls.
			errors = result.elementTextTrim("Error");
			return null;
		}
		return result;
	}
	
	public boolean isComplexOnline(int cinemaUid)
	{
		Element result = call("IsComplexOnline", "complexID", Integer.toString(cinemaUid));
		// Only the text "1" counts as online; no reply counts as offline.
		return result != null && "1".equals(result.elementTextTrim("Online"));
	}
	
	/**
	 * Opens a booking session: sets SkApplication.bapiSessionId and bapiSessionExpires.
	 */
	public boolean newSession()
	{
		Element result = call("NewSession");
		
		if (result == null)
		{
			return false;
		}
		Calendar expires = Calendar.getInstance();
		// e.g. SecondsLeft 600 expires ten minutes from now; a missing or non-numeric value throws
		// NumberFormatException.
		expires.add(Calendar.SECOND, Integer.parseInt(result.elementTextTrim("SecondsLeft")));
		SkApplication.bapiSessionId = result.elementTextTrim("SessionID");
		SkApplication.bapiSessionExpires = expires;
		return true;
	}
	
	/**
	 * Holds the seats in the session; gives the seats held, or null when refused.
	 */
	public List<String> reserveSeats(Set<String> seatIds, String performanceId)
	{
		// Seats are joined with commas in the set's iteration order, which a HashSet does not fix.
		Element result = call("ReserveSeats", "performanceID", performanceId, "seats", TextUtils.join(",", seatIds));
		
		if (result == null)
		{
			return null;
		}
		List<String> reserved = new ArrayList<String>();
		// An empty Seats element gives an empty list, not null.
		for (Element seat : result.element("Seats").elements("Seat")) {
			reserved.add(seat.getTextTrim());
		}
		return reserved;
	}
	
	public HashMap<String, String> getUnreservedSeatingValues(String performanceId)
	{
		Element result = call("GetUnreservedSeatingValues", "performanceID", performanceId);
		
		if (result == null)
		{
			return null;
		}
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("seatsTotal", result.elementTextTrim("SeatsTotal"));
		values.put("seatsBooked", result.elementTextTrim("SeatsBooked"));
		return values;
	}
	
	/**
	 * 1 while the session lives; -1 once it has expired or is unknown.
	 */
	public int checkSession()
	{
		Element result = call("CheckSession");
		return result == null ? -1 : Integer.parseInt(result.elementTextTrim("Status"));
	}
	
	/**
	 * 1 open, 2 confirmed, 3 already processed (paid); -1 when unknown.
	 */
	public int getSessionState()
	{
		Element result = call("GetSessionState");
		return result == null ? -1 : Integer.parseInt(result.elementTextTrim("State"));
	}
	
	public BapiBasket getBasketItems()
	{
		Element result = call("GetBasketItems");
		
		if (result == null)
		{
			return null;
		}
		BapiBasket basket = new BapiBasket();
		basket.setReference(result.elementTextTrim("Reference"));
		
		for (Element seat : result.element("Seats").elements("Seat")) {
			basket.addSeat(seat.elementTextTrim("Name"), seat.elementTextTrim("Price"));
		}
		for (Element card : result.element("Cards").elements("Card")) {
			// Each card is labelled by seat and number: seat "Card1" and number "1234" give "Card1
			// 1234".
			basket.addDiscountCard(card.elementTextTrim("Seat") + " " + card.elementTextTrim("Number"), card.elementTextTrim("Discount"));
		}
		// Amounts are whole cents: Total 12350 is R123.50.
		basket.setSubtotal(Long.parseLong(result.elementTextTrim("Subtotal")));
		basket.setBookingfee(Long.parseLong(result.elementTextTrim("BookingFee")));
		basket.setDiscount(Long.parseLong(result.elementTextTrim("Discount")));
		basket.setTotal(Long.parseLong(result.elementTextTrim("Total")));
		return basket;
	}
	
	public boolean finalizeBasket()
	{
		return call("FinalizeBasket") != null;
	}
	
	public boolean confirmBooking()
	{
		return call("ConfirmBooking") != null;
	}
	
	public boolean cancelBooking()
	{
		return call("CancelBooking") != null;
	}
	
	/**
	 * Adds a club-card discount to one seat of the session; a refusal leaves its message in errors.
	 */
	public boolean addDiscount(String performanceId, String cardNumber)
	{
		if (call("AddDiscount", "performanceID", performanceId, "cardNumber", cardNumber) == null)
		{
			return false;
		}
		// Only cards the server accepted are recorded.
		discountedCards.add(cardNumber);
		return true;
	}
	
	/**
	 * Pays the confirmed booking with the payment's names and values (type, amount in cents and its
	 * details); a refusal leaves its message in errors.
	 */
	public boolean processPayment(String... namesAndValues)
	{
		// namesAndValues must alternate name and value; call adds sessionID ahead of them.
		return call("ProcessPayment", namesAndValues) != null;
	}
}
