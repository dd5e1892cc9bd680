package com.evrara.tab.feeds;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Holds the prices and selections of one booking. It is Serializable so it can be passed between
 * components; the serialVersionUID must stay fixed for stored or passed instances to keep
 * deserializing.
 */
public class BapiBasket implements Serializable {

	private static final boolean DEBUG = false;
	private static final long serialVersionUID = -1677626774553791104L;
	static final String TAG = Bapi.class.getSimpleName();
	
	//PRICES
	protected long subtotal = 0;
	protected long bookingfee = 0;
	protected long discount = 0;
	protected long csi = 0;
	protected long total = 0;
	protected boolean halveBookingFee = false;
	protected String reference = "";
	
	//DISCOUNT CARDS AND BOOKED SEATS
	HashMap<String, String> discountCards = new HashMap<String, String>();
	/**
	 * Maps each seat name to its price, so the number of tickets equals the number of distinct
	 * seats.
	 */
	HashMap<String, String> seatsBooked = new HashMap<String, String>();
	
	public HashMap<String, String> getDiscountCards() {
		return discountCards;
	}

	/**
	 * A repeated card replaces the discount stored for it.
	 */
	public void addDiscountCard(String discountCard, String discountAmount) {
		discountCards.put(discountCard, discountAmount);
	}
	
	public HashMap<String, String> getSeatsBooked() {
		return seatsBooked;
	}
	
	/**
	 * The first price given for a seat wins; later adds of the same seat are ignored, so
	 * duplicates never raise the ticket count.
	 */
	public void addSeat(String seatName, String price) {
		if (!seatsBooked.containsKey(seatName)) {
			seatsBooked.put(seatName, price);
		}
	}

	
	
	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public boolean isHalveBookingFee() {
		return halveBookingFee;
	}

	public void setHalveBookingFee(boolean halveBookingFee) {
		this.halveBookingFee = halveBookingFee;
	}

	public long getSubtotal() {
		return subtotal;
	}

	public long getBookingfee() {
		return bookingfee;
	}

	public long getDiscount() {
		return discount;
	}

	public long getCsi() {
		return csi;
	}

	public long getTotal() {
		return total;
	}
	
	public void addToSubTotal(long addSubTotal) {
		subtotal += addSubTotal;
	}

	public void setSubtotal(long subtotal) {
		this.subtotal = subtotal;
	}

	public void setBookingfee(long bookingfee) {
		this.bookingfee = bookingfee;
	}

	public void addDiscount(long additionalDiscount) {
		// Discounts always accumulate as a positive amount, so -500 and 500 both add 500.
		// setDiscount stores the value as given.
		this.discount += Math.abs(additionalDiscount);
	}

	public void setDiscount(long discount) {
		this.discount = discount;
	}

	public void setCsi(long csi) {
		this.csi = csi;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	/**
	 * Counts booked seats, not discount cards.
	 */
	public int getNumTickets() {
		return getSeatsBooked().size();
	}

}
