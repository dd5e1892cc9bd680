/*
 * Shows the confirmation screen once a booking finishes. onCreate takes the basket that
 * BookingCompleteTask left in a static field, saves it as a booking row and keeps the new row id.
 * It then fills in the summary, the ticket access button, a calendar prompt and the sharing
 * buttons. onStart sends a tracking event with timing and payment details. onDestroy clears the
 * static basket, so the basket is handed over once from the task to this screen.
 */
package com.evrara.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evrara.tab.feeds.Bapi;
import com.evrara.tab.feeds.BapiBasket;
import com.evrara.tab.tasks.BookingCompleteTask;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BookingCompleteActivity extends BookingBaseActivity {
	public final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = false;
	/**
	 * Copied from BookingCompleteTask's static field in onCreate; initSummary and onStart read it
	 * from here.
	 */
	BapiBasket bapiBasket;
	Bapi bapi = null;
	/**
	 * Stays -1 when no basket was saved, which leads initSummary to hide the ticket access views.
	 */
	private long bookingId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_complete);

        bapi = new Bapi(this);
        // Must run before the insert below, which reads this basket.
        bapiBasket = BookingCompleteTask.bapiBasket;

        if (bapiBasket != null){
            SkApplication.db.insertBooking(bapiBasket);
            // Read straight after insertBooking, so it holds the id of the row just written; any
            // other insert in between would change it.
            bookingId = MovieDbAdapter.LAST_INSERT_ID;
        }

        // Any exception in these setup steps ends in expireBookingSession. This includes
        // initSummary reading a null basket when the task left none.
        try {
            addPaddingForOverlay();
            initSummary();
            String movieName = SkApplication.movieName;
            String movieId = Integer.toString( SkApplication.movieId );

            initSharing( movieName, movieId );
        }
        catch( Exception e ) {
            expireBookingSession("Booking completed.");
        }
    }
    @Override
    protected void onStart(){
        super.onStart();

        Tracker event = new Tracker("BookingComplete");
        event.addDefaults();
        event.addBookingExtras();
        event.add("paymentType", SkApplication.paymentType);
        // calculate secs to booking complete
        SkApplication.bapiSessionExpires.add( Calendar.MINUTE, -15 );
        Date dateNow = new Date();
        event.add("timeToBook", (int)( (dateNow.getTime() - SkApplication.bapiSessionExpires.getTimeInMillis() ) / 1000) );
        // bapiBasket is set in onCreate; with no basket left by the task, no total is sent.
        if (bapiBasket != null) {
            event.add("basketTotal", bapiBasket.getTotal());
        }
        event.commit();
        // reset bapi session time
        SkApplication.bapiSessionExpires.add(Calendar.MINUTE, 15);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // After this, a later instance's onCreate gets a null basket unless the task sets the
        // field again.
        super.onDestroy();

        // Reset static bapi basket
        BookingCompleteTask.bapiBasket = null;
    }
    @Override
    public void initStyle(){
        super.initStyle();
        if (!SkApplication.isCommercial || SkApplication.type == 3) {
            TextView textBookingCompleteNotice = (TextView) findViewById(R.id.textBookingCompleteNotice);
            TextView textBookingCompleteHeading = (TextView) findViewById(R.id.textBookingCompleteHeading);
            textBookingCompleteNotice.setTextAppearance(this, R.style.NormalGreenHeading);
            textBookingCompleteHeading.setTextAppearance(this, R.style.NormalGreenHeading);
            TextView paymentMethodText = (TextView) findViewById(R.id.paymentMethodText);
            paymentMethodText.setTextAppearance(this, R.style.NormalGreenHeading);
            Button btnCheckoutProceed = (Button) findViewById(R.id.btnCheckoutProceed);
            SkApplication.styleButton(btnCheckoutProceed);
            Button btnHome = (Button) findViewById(R.id.btnBookingCompleteHome);
            SkApplication.styleButton(btnHome);
            ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
            imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
            ImageView imageSeatingDivider2 = (ImageView) findViewById(R.id.imageSeatingDivider2);
            imageSeatingDivider2.setImageResource(R.drawable.n_divider_dark);
        }
    }

    /**
     * Reads the cinema row for SkApplication.cinemaId. The collection point layout is shown only
     * when its super_cool_printer column equals exactly 1; any other value leaves the layout
     * unchanged.
     */
    public void super_cool_printer_message()
    {
            String query = "SELECT * FROM cinemas WHERE _id = " +  SkApplication.cinemaId;
            Cursor cinema = SkApplication.db.rawQuery(query, null);
            cinema.moveToFirst();
            int super_cool_printer = cinema.getInt( cinema.getColumnIndex( "super_cool_printer" ) );
            // Closed before any view work, since only the one int is needed.
            cinema.close();

        if (1 == super_cool_printer)
            {
               LinearLayout collectionPoint = (LinearLayout) findViewById(R.id.collectionPoint);
               collectionPoint.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Fills every summary view from bapiBasket, so the basket must be non-null here. Money fields
     * are treated as cents and divided by 100 for display.
     */
    protected void initSummary () {

        super_cool_printer_message();

        TextView textBookingCompleteHeading = (TextView) findViewById(R.id.textBookingCompleteHeading);
        TextView textBookingCompleteSummary = (TextView) findViewById(R.id.textBookingCompleteSummary);
        TextView textBookingCompleteSeats = (TextView) findViewById(R.id.textBookingCompleteSeats);
        TextView textBookingCompleteBookingFee = (TextView) findViewById(R.id.textBookingCompleteBookingFee);
        TextView textBookingCompleteDiscount = (TextView) findViewById(R.id.textBookingCompleteDiscount);
        TextView textBookingCompleteDiscountCards = (TextView) findViewById(R.id.textBookingCompleteDiscountCards);
        TextView textBookingCompleteTotal = (TextView) findViewById(R.id.textBookingCompleteTotal);

        String movieName = SkApplication.movieName;
        // An empty name falls back to a generic label, so the heading is never just a count.
        if ( movieName.equals("")){
            movieName = "Movie Performance";
        }
        // For 2 tickets of "Up" the heading reads "(2x) Up ", with the trailing space kept.
        String heading = String.format("(%sx) %s ", bapiBasket.getNumTickets(), movieName );
        textBookingCompleteHeading.setText(heading);

        DecimalFormat moneyFormat = new DecimalFormat("#0.00");

        String summary = String.format("%s on %s @ %s", SkApplication.cinemaName, SkApplication.timeName, SkApplication.performanceShowTime);
        textBookingCompleteSummary.setText( summary );

        String seats = "";
        String seatName;
        // HashMap iteration order is unspecified, so seat lines may not follow seat order. Each
        // line joins the key and the stored value as text.
        HashMap <String,String> seatsBooked = bapiBasket.getSeatsBooked();
        Set set = seatsBooked.entrySet();
        Iterator i = set.iterator();
        while(i.hasNext()){
            Map.Entry pairs = (Map.Entry)i.next();
            if ( !seats.equals("") ){
                seats += "\n";
            }
            seatName = (String)pairs.getKey();
            // matches tests the whole key, so only keys beginning with "Card" count as unreserved.
            // Key "F7" with value "60.00" gives "Seat F7 @ 60.00".
            if ( seatName.matches("Card.*")) {
                seatName = "Unreserved Seat";
                seats += String.format("%s @ %s", seatName, pairs.getValue());
            } else {
                seats += String.format("Seat %s @ %s", seatName, pairs.getValue());
            }
        }

        textBookingCompleteSeats.setText( seats );

        // Zero or negative fees hide the line. A fee of 350 shows "Booking Fee: R 3.50".
        if ( bapiBasket.getBookingfee() > 0 ) {
            String bookingFee = moneyFormat.format( bapiBasket.getBookingfee() / 100.00);
            textBookingCompleteBookingFee.setText( String.format( "Booking Fee: R %s", bookingFee ) );
        }
        else {
            textBookingCompleteBookingFee.setVisibility(View.GONE);
        }

        // Same rule as the booking fee: only a positive discount is shown.
        if ( bapiBasket.getDiscount() > 0 ) {
            String discount = moneyFormat.format( bapiBasket.getDiscount() / 100.00 );
            textBookingCompleteDiscount.setText( String.format( "Discount: R %s", discount ) );
        }
        else {
            textBookingCompleteDiscount.setVisibility(View.GONE);
        }

        String discountCardsString = "";
        String[] discountCard;
        HashMap<String,String> discountCards = bapiBasket.getDiscountCards();

        set = discountCards.entrySet();
        i = set.iterator();

        while(i.hasNext()){

            Map.Entry pairs = (Map.Entry)i.next();

            if ( discountCardsString.equals("") == false ){
                discountCardsString += "\n";
            }
            // Only the second space-separated word of the key is shown. Key "Card 1234" gives
            // "Club Card 1234 Discount " followed by the value.
            discountCard = ((String)pairs.getKey()).split(" ");
            try{
                discountCardsString += String.format( "Club Card %s Discount %s", discountCard[1], pairs.getValue() );
            }
            catch( NumberFormatException  e){
            }
        }
        textBookingCompleteDiscountCards.setText( discountCardsString );

        // A total of 12550 displays as "Total: R125.50".
        String total = moneyFormat.format( bapiBasket.getTotal() / 100.00 );
        textBookingCompleteTotal.setText( String.format( "Total: R%s", total) );

        RadioButton radioPayment = (RadioButton) findViewById(R.id.radioBookingCompletePaymentType);
        radioPayment.setText(SkApplication.paymentType);

        // Picks the radio drawable by the same commercial/type rule as initStyle.
        if (SkApplication.isCommercial && SkApplication.type != 3) {
            radioPayment.setButtonDrawable(R.drawable.radio_button_image);
        }
        else{
            radioPayment.setButtonDrawable(R.drawable.n_radio_button_image);
        }

        Button btnHome = (Button) findViewById(R.id.btnBookingCompleteHome);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMovieList();
            }
    });

    Button btnAccessTickets = (Button)findViewById(R.id.buttonAccessTickets);
    // Tickets can be opened only when a booking row was saved (positive id) and showTickets allows
    // it for this cinema; every other case hides the ticket views.
    if (bookingId > 0) {

        if( !SkApplication.showTickets( SkApplication.cinemaId ) )
        {
            hideTickets();
        }
        else
        {
            btnAccessTickets.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the saved booking by its row id, cast to int, as an online booking.
                    // finish() then removes this screen from the back stack.
                    Intent intent = new Intent(getApplicationContext(), BookingHistoryDetailActivity.class);
                    intent.putExtra("bookingId", (int) bookingId);
                    intent.putExtra("isOffline", false);

                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
                    finish();
                }
            });
        }
    }
    else {
        hideTickets();
    }
/**
 * Offer to add the booking to the device calendar as a reminder
 */
    final String summaryText = summary;

    // Cannot be dismissed without choosing. "Yes" calls add_to_calendar with the summary line
    // before closing; "No" only closes.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("Do you want to add this booking to your calendar?")
            .setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    add_to_calendar(summaryText);
                    dialog.cancel();
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

    alertDialog = builder.create();
    alertDialog.show();
    }

/**
 * Hides the button together with its title and info text, so no ticket section is left half shown.
 */
public void hideTickets() {
    View btnAccessTickets = findViewById(R.id.buttonAccessTickets);
    btnAccessTickets.setVisibility(View.GONE);
    View ticketsInfoTitle = findViewById(R.id.textTicketsInfoTitle);
    ticketsInfoTitle.setVisibility(View.GONE);
    View ticketsInfo = findViewById(R.id.textTicketsInfo);
    ticketsInfo.setVisibility(View.GONE);
    return;
}
    /**
     * The overlay's height is known only after layout, so it is measured in a pre-draw callback
     * rather than here.
     */
    protected void addPaddingForOverlay(){

        final LinearLayout layoutOverlay = (LinearLayout)findViewById(R.id.layoutBookingOverlay);
        ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // Makes the padding apply once, even though the listener stays registered and runs
            // before every draw.
            boolean firstRun = true;
            @Override
            public boolean onPreDraw() {
                if( firstRun ){
                    firstRun = false;
                    int overlayHeight = layoutOverlay.getHeight();
                    // Converts the dp padding to pixels with +0.5 rounding. With 10 dp at density
                    // 2.0 that is 20, so a 120 px overlay gives 140 px of bottom padding. The
                    // scroll content can then scroll clear of the overlay.
                    overlayHeight += (int) (SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);
                    LinearLayout layoutScrollArea = (LinearLayout) findViewById(R.id.layoutBookingCompleteScrollArea);
                    // Left and right padding are set to 0 and top padding is kept.
                    layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
                }

                // Returning true lets each draw go ahead.
                return true;
            }
        });
    }
    /**
     * The values are captured when the screen is built, so later changes to SkApplication do not
     * reach the share buttons.
     */
    public void initSharing (final String movieName, final String movieId) {

        ImageView fbImage = (ImageView) findViewById(R.id.btnFacebook);
        fbImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFacebook(movieName, movieId);
            }
        });

        ImageView twImage = (ImageView) findViewById(R.id.btnTwitter);
        twImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTwitter(movieName);
            }
        });

    }


    @Override
    public void shareFacebook ( String movieTitle, String movieId){
        // The movie id and title are joined into the query text as given and opened through
        // ACTION_VIEW, usually in a browser.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/sharer.php?u=http://www.movies-app.example/sharer.php?mid="+movieId+"&t="+movieTitle));
        startActivity(browserIntent);
    }
    @Override
    public void shareTwitter ( String movieTitle ){
        // Puts the title into a fixed status message on the Twitter mobile page, opened through
        // ACTION_VIEW.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.twitter.com/home?status=Checking+out+"+movieTitle+"+on+my+amazing+Android+Movies+App+@moviesapp"));
        startActivity(browserIntent);
    }


}
