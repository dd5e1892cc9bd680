/*
 * Shows one stored booking's price summary and its tickets, reading everything from the local
 * database through SkApplication.db. onCreate takes the booking id and offline flag from the
 * intent and inflates the layout. Each onResume then runs initSummary, which fills the summary
 * text and sets bookingSessionId, cinemaId and movieName, and only then initTickets, which reads
 * the ticket rows and chooses which ticket buttons to show using that cinemaId. The download
 * button runs GetTicketsTask and rebuilds the tickets when it completes. The view button brings
 * the ticket pager forward, and the back key hides it again through showingTickets.
 */
package com.evrara.tab;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evrara.tab.feeds.dom4j.SkTicket;
import com.evrara.tab.interfaces.OnTaskComplete;
import com.evrara.tab.tasks.GetTicketsTask;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BookingHistoryDetailActivity extends BaseActivity {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Booking row id taken from the intent; 0 means none was passed, and it selects rows in
	 * bookings, booking_items and tickets.
	 */
	protected int bookingId = 0;
	/**
	 * Filled from the booking's reference column in initSummary and handed to GetTicketsTask when
	 * tickets are downloaded.
	 */
	private String bookingSessionId = "";
	/**
	 * Set in initSummary and read by initTickets through SkApplication.showTickets, so it stays 0
	 * until initSummary has found the booking.
	 */
	private int cinemaId = 0;
	
	/**
	 * True while the ticket pager has been brought forward; onBackPressed uses it to hide the
	 * pager instead of leaving the screen.
	 */
	private boolean showingTickets = false;
	/**
	 * Holds the raw movie_name value, even when empty, and is shown upper-cased in the title bar
	 * while tickets are viewed.
	 */
	private String movieName = "";
	private String movieSummary = "";
	
	private static final boolean DEBUG = false;

	private ArrayList<SkTicket> tickets;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		
		bookingId = intent.getIntExtra("bookingId", 0);
		// getIntExtra gives 0 when the extra is absent; the list is opened but onCreate does not
		// return, so the layout below is still set.
		if (bookingId == 0) {
			showBookingHistoryList();
		}
		
		// getExtras() can return null for an intent without extras; the catch treats that case as
		// online, the same as a missing key.
		try {
			if (intent.getExtras().containsKey("isOffline")) {
				isOffline = intent.getExtras().getBoolean("isOffline");
				
			} else {
				isOffline = false;
			}
		} catch (NullPointerException e) {
			isOffline = false;
		}

		setContentView(R.layout.booking_history_detail);
		
		((TextView) findViewById(R.id.textMovieDetailName)).setText("BOOKING HISTORY");
	}


	@Override
	protected void onStart() {
		super.onStart();
		Tracker event = new Tracker("BookingHistoryDetail");
		event.addDefaults();
		event.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (isOffline) {
			findViewById(R.id.inc_footer).setVisibility(View.GONE);
			findViewById(R.id.fragNewsList).setVisibility(View.GONE);
		} else {
			findViewById(R.id.inc_footer).setVisibility(View.VISIBLE);
			findViewById(R.id.fragNewsList).setVisibility(View.VISIBLE);
		}
		
		initSummary();
		
		addPaddingForOverlay();
		
		initTickets();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * Rebuilds the ticket list from the tickets table and sets the pager and button states; it
	 * runs on each resume, on the view button and after a download completes.
	 */
	private void initTickets() {
		tickets = new ArrayList<SkTicket>();

		Cursor cursor = SkApplication.db.rawQuery(String.format("SELECT * FROM %s WHERE %s = %s", "tickets", "booking_id", bookingId), null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and the list stays empty.
		cursor.moveToFirst();

		// Several rows may share one barcode image; keep one ticket per image
		ArrayList<String> localPaths = new ArrayList<String>();
		while (!cursor.isAfterLast()) {
			String localPath = cursor.getString(cursor.getColumnIndex("offline_path"));

			// Only the first row for each offline_path is kept, with that row's seats, names and
			// date; e.g. rows with paths A, A, B give two tickets.
			if (!localPaths.contains(localPath)) {
				localPaths.add(localPath);

				SkTicket ticket = new SkTicket();
				ticket.setBarcodeLocalPath(localPath);
				ticket.setSeats(cursor.getString(cursor.getColumnIndex("seat_numbers")));
				ticket.setComplexName(cursor.getString(cursor.getColumnIndex("cinema_name")));
				ticket.setScreenName(cursor.getString(cursor.getColumnIndex("cinema_number")));
				ticket.setShowDateTime(cursor.getString(cursor.getColumnIndex("date")));
				ticket.setMovieName(cursor.getString(cursor.getColumnIndex("movie_name")));
				ticket.setBarcodeReference(cursor.getString(cursor.getColumnIndex("barcode_reference")));

				tickets.add(ticket);				
			}

			cursor.moveToNext();
		}
		cursor.close();

		final ViewPager ticketPager = (ViewPager) findViewById(R.id.viewFlipperTickets);
		
		final TicketPagerAdapter ticketAdapter = new TicketPagerAdapter(this, tickets);
		ticketPager.setAdapter(ticketAdapter);
		
		// When showTickets is false for this cinema, neither ticket button appears, whatever was
		// stored.
		if (!SkApplication.showTickets(cinemaId)) {
			findViewById(R.id.buttonDownloadTickets).setVisibility(View.GONE);
			findViewById(R.id.buttonViewTickets).setVisibility(View.GONE);
			
		} else {
			// The download button is shown when the adapter reports a different page count from
			// the number of tickets read here.
			if (ticketAdapter.getCount() != tickets.size()) {
				findViewById(R.id.buttonDownloadTickets).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.buttonDownloadTickets).setVisibility(View.GONE);
			}
			
			
			// With no pages, viewing is hidden and download is forced visible, overriding the
			// check above.
			if (ticketAdapter.getCount() <= 0) {
				findViewById(R.id.buttonViewTickets).setVisibility(View.GONE);
				findViewById(R.id.buttonDownloadTickets).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.buttonViewTickets).setVisibility(View.VISIBLE);
			}
			
			
			if (findViewById(R.id.buttonViewTickets).getVisibility() == View.VISIBLE) {
				// Singular label only for exactly one page; any other count uses the plural.
				if (ticketAdapter.getCount() == 1) {
					((Button) findViewById(R.id.buttonViewTickets)).setText("View Ticket");
				} else {
					((Button) findViewById(R.id.buttonViewTickets)).setText("View Tickets");
				}
				
			}
			

		}
	}


	@Override
	public void initStyle() {
		super.initStyle();
		// Dark dividers and the green instruction style apply only when not commercial or when
		// type is 3; each optional view is styled only if it is found.
		if (!SkApplication.isCommercial || SkApplication.type == 3) {
			final Button btnBookingHistoryBack = (Button) findViewById(R.id.btnBookingHistoryBack);
			SkApplication.styleButton(btnBookingHistoryBack);
			
			final ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
			if (imageSeatingDivider1 != null) {
				imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
			}
			
			final ImageView imageSeatingDivider2 = (ImageView) findViewById(R.id.imageSeatingDivider2);
			if (imageSeatingDivider2 != null) {
				imageSeatingDivider2.setImageResource(R.drawable.n_divider_dark);
			}
			final ImageView imageSeatingDivider3 = (ImageView) findViewById(R.id.imageSeatingDivider3);
			if (imageSeatingDivider3 != null) {
				imageSeatingDivider3.setImageResource(R.drawable.n_divider_dark);
			}
			
			final TextView textBookingHistoryInstruction = (TextView) findViewById(R.id.textBookingHistoryInstruction);
			if (textBookingHistoryInstruction != null) {
				textBookingHistoryInstruction.setTextAppearance(this, R.style.NormalGreenHeading);
			}
		}
	}
	
	
	/**
	 * Reads the booking row and its items and fills the summary views; if either query finds
	 * nothing, both cursors are closed and the list is shown, leaving the fields unchanged.
	 */
	protected void initSummary() {
		Cursor cursorBooking = SkApplication.db.rawQuery(String.format("SELECT * FROM %s WHERE %s = %s", "bookings", "_id", bookingId), null);
		Cursor cursorItems = SkApplication.db.rawQuery(String.format("SELECT * FROM %s WHERE %s = %s", "booking_items", "booking_id", bookingId), null);
		
		if (cursorBooking.getCount() == 0 || cursorItems.getCount() == 0 || !cursorBooking.moveToFirst() || !cursorItems.moveToFirst()) {
			cursorBooking.close();
			cursorItems.close();
			showBookingHistoryList();
			return;
		}

		// The reference column feeds both bookingSessionId and the displayed reference line.
		bookingSessionId = cursorBooking.getString(cursorBooking.getColumnIndex("reference"));
		cinemaId = cursorBooking.getInt(cursorBooking.getColumnIndex("cinema_id"));
		
		final TextView textBookingHistoryHeading = (TextView) findViewById(R.id.textBookingHistoryHeading);
		final TextView textBookingHistorySummary = (TextView) findViewById(R.id.textBookingHistorySummary);
		final TextView textBookingHistorySeats = (TextView) findViewById(R.id.textBookingHistorySeats);
		final TextView textBookingHistoryBookingFee = (TextView) findViewById(R.id.textBookingHistoryBookingFee);
		final TextView textBookingHistoryDiscount = (TextView) findViewById(R.id.textBookingHistoryDiscount);
		final TextView textBookingHistoryDiscountCards = (TextView) findViewById(R.id.textBookingHistoryDiscountCards);
		final TextView textBookingHistoryTotal = (TextView) findViewById(R.id.textBookingHistoryTotal);
		final TextView textBookingHistoryReference = (TextView) findViewById(R.id.textBookingHistoryReference);
		
		final int intBookingFee = cursorBooking.getInt(cursorBooking.getColumnIndex("booking_fee"));
		final int intDiscount = cursorBooking.getInt(cursorBooking.getColumnIndex("discount"));
		final int intTotal = cursorBooking.getInt(cursorBooking.getColumnIndex("total"));
		final String paymentType = cursorBooking.getString(cursorBooking.getColumnIndex("payment_type"));
		
		String movieName = cursorBooking.getString(cursorBooking.getColumnIndex("movie_name"));
		// The field keeps the raw name; the placeholder below only changes the local copy used for
		// the heading.
		this.movieName = movieName; 
		String reference = cursorBooking.getString(cursorBooking.getColumnIndex("reference"));
		
		if (movieName.equals("")) {
			movieName = "Movie Performance";
		}
				
		final String numSeats = cursorBooking.getString(cursorBooking.getColumnIndex("seats"));

		// E.g. seats "2" and movie "Up" give "(2x) Up " with a trailing space.
		final String heading = String.format("(%sx) %s ", numSeats, movieName);
		textBookingHistoryHeading.setText(heading);
		
		DecimalFormat moneyFormat = new DecimalFormat("#0.00");

		
		String cinemaName = cursorBooking.getString(cursorBooking.getColumnIndex("cinema_name"));
		String strDateBooked = cursorBooking.getString(cursorBooking.getColumnIndex("date"));
				
        // Reformats a "yyyy-MM-dd HH:mm:ss" value to day, short month and time; if parsing fails
        // the raw string is kept as it was.
        try{
        	final SimpleDateFormat sdfMySQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final Date dateBooked = sdfMySQL.parse(strDateBooked);
            
            final SimpleDateFormat sdfDay = new SimpleDateFormat("dd MMM HH:mm");
            strDateBooked = sdfDay.format(dateBooked);
            
            
        } catch (Exception e) {
        }
        
        // The date part is added only when a date string is present, otherwise the summary is just
        // the cinema name.
        String summary = cinemaName;
        if (strDateBooked != null && !strDateBooked.equals("")) {
        	summary += " on " + strDateBooked;
        }
        this.movieSummary = summary;
        textBookingHistorySummary.setText(summary);
        
		// Seat items are joined one per line as "name @ total", using the total column as stored
		// text.
		String seats = "";
		int colIndexItemType = cursorItems.getColumnIndex("item_type");
		int colIndexName = cursorItems.getColumnIndex("name");
		int colIndexTotal = cursorItems.getColumnIndex("total");
		while (!cursorItems.isAfterLast()) {
			String itemType = cursorItems.getString(colIndexItemType);
			if (!itemType.equals("seat")) {
				cursorItems.moveToNext();
				continue;
			}

			String itemName = cursorItems.getString(colIndexName);
			String itemTotal = cursorItems.getString(colIndexTotal);

			if (!seats.equals("")) {
				seats += "\n";
			}
			seats += String.format("%s @ %s", itemName, itemTotal);

			cursorItems.moveToNext();
		}
		textBookingHistorySeats.setText(seats);

		String discountCardsString = "";

		// Rewinds the items cursor for a second pass, this time over discount items.
		cursorItems.moveToFirst();

		while (!cursorItems.isAfterLast()) {
			String itemType = cursorItems.getString(colIndexItemType);
			if (!itemType.equals("discount")) {

				cursorItems.moveToNext();
				continue;
			}

			String itemName = cursorItems.getString(colIndexName);
			String itemTotal = cursorItems.getString(colIndexTotal);

			if (!discountCardsString.equals("")) {
				discountCardsString += "\n";
			}
			discountCardsString += String.format("Club card %s discount %s", itemName, itemTotal);

			cursorItems.moveToNext();
		}
		cursorBooking.close();
		cursorItems.close();

		textBookingHistoryDiscountCards.setText(discountCardsString);
				
		// Amounts are stored in cents and divided by 100, e.g. 1250 becomes "12.50"; fee and
		// discount lines are hidden when zero or less, while the total always shows.
		if (intBookingFee > 0) {
			final String bookingFee = moneyFormat.format(intBookingFee / 100.0);
			textBookingHistoryBookingFee.setText(String.format("Booking Fee: R %s", bookingFee));
		} else {
			textBookingHistoryBookingFee.setVisibility(View.GONE);
		}
		if (intDiscount > 0) {
			final String discount = moneyFormat.format(intDiscount / 100.0);
			textBookingHistoryDiscount.setText(String.format("Discount: R %s", discount));
		} else {
			textBookingHistoryDiscount.setVisibility(View.GONE);
		}
		final String total = moneyFormat.format(intTotal / 100.0);
		textBookingHistoryTotal.setText(String.format("Total: R%s", total));
		
		textBookingHistoryReference.setText(String.format("Reference: %s", reference));
		
		
		/* PAYMENT TYPE */
		final RadioButton radioPayment = (RadioButton) findViewById(R.id.radioBookingHistoryPaymentType);
		// The stored payment type is shown as the radio button's label.
		radioPayment.setText(paymentType);
	}
	

	/**
	 * Wires the footer, the back button to the list, and the two ticket buttons.
	 */
	@Override
	public void initButtons() {
		initFooterButtons();
		
		Button btnBookingHistoryBack = (Button) findViewById(R.id.btnBookingHistoryBack);

		btnBookingHistoryBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBookingHistoryList();
			}
		});

		Button buttonDownloadTickets = (Button) findViewById(R.id.buttonDownloadTickets);
		buttonDownloadTickets.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Downloads when not in offline mode, or in offline mode only if a connection
				// exists; otherwise a dialog explains why nothing happens.
				if (!isOffline || hasConnection()) {
					final GetTicketsTask getTickets = new GetTicketsTask(BookingHistoryDetailActivity.this, bookingId, bookingSessionId);
					getTickets.setLoader();
					getTickets.setOnTaskCompleteListener(new OnTaskComplete(){
						@Override
						public void onTaskCompleted() {
							// Reloading after the task lets newly stored tickets appear and
							// recomputes which buttons show.
							initTickets();
						}
					});
					getTickets.execute();
				} else {
					showDialogOK("You need to have an active connection to download tickets.");
				}
				
			}
		});
		
		Button buttonViewTickets = (Button) findViewById(R.id.buttonViewTickets);
		buttonViewTickets.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ticket list is rebuilt before the pager is shown so it reflects the latest
				// stored rows.
				initTickets();
				findViewById(R.id.viewFlipperTickets).setVisibility(View.VISIBLE);
				findViewById(R.id.viewFlipperTickets).bringToFront();
				
				((TextView) findViewById(R.id.textMovieDetailName)).setText(movieName.toUpperCase());
				((TextView) findViewById(R.id.textMovieDetailName)).setSelected(true);
				
				showingTickets = true;
			}
		});
	}
	
	
	@Override
	public void onBackPressed() {
		// The first back press only hides the pager and restores the title; the next one goes to
		// the default back handling.
		if (showingTickets) {
			findViewById(R.id.viewFlipperTickets).setVisibility(View.GONE);
			((TextView) findViewById(R.id.textMovieDetailName)).setText("BOOKING HISTORY");
			showingTickets = false;
			findViewById(R.id.contentView).invalidate();
		} else {
			super.onBackPressed();
		}
	}
	
	
	/**
	 * Adds bottom padding to the scroll area equal to the overlay's height plus
	 * SkApplication.overlayPadding, measured at the first draw when the overlay's height is known.
	 */
	protected void addPaddingForOverlay(){
		final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutBookingOverlay);
		
		ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			 
			 // Per-listener flag so the padding is set once; later pre-draw calls just let drawing
			 // go ahead.
			 boolean firstRun = true;
		    @Override
		    public boolean onPreDraw() {

		    	if (firstRun) {
		    		firstRun = false;
		    		int overlayHeight = layoutOverlay.getHeight();
		    		// Converts dp to pixels with rounding, e.g. 10 at density 1.5 gives (int)(15 +
		    		// 0.5) = 15 pixels added.
		    		overlayHeight += (int) (SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);
		    		
		    		LinearLayout layoutScrollArea = (LinearLayout) findViewById(R.id.layoutBookingHistoryScrollArea);
		    		// Left and right padding are set to 0 and the current top padding is kept.
		    		layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
		    	}

		        return true;
		    }
		});
	}
	

}
