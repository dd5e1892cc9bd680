/*
 * Supplies a ViewPager with one page per ticket, each showing a square barcode image with seat,
 * cinema, screen, barcode reference and show time text. The constructor drops every ticket whose
 * barcode file is absent at that moment, so the positions used by getCount and instantiateItem
 * index only the kept list. instantiateItem builds and attaches a page and returns the page view
 * itself as its key, which isViewFromObject compares by identity and destroyItem removes from the
 * pager.
 */
package com.evrara.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrara.tab.feeds.dom4j.SkTicket;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TicketPagerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<SkTicket> tickets;    
    /**
     * Barcode side length in pixels, converted from SkApplication.TICKET_CM_SIZE centimetres along
     * the screen width; it is used for both width and height, so the barcode box is square.
     */
    private int mTicketWidth;
    private Screen mScreen;

    public TicketPagerAdapter(Context context, ArrayList<SkTicket> tickets) {
        this.context = context;
       
        // Keep only the tickets whose barcode file exists.
        ArrayList<SkTicket> tempTickets = new ArrayList<SkTicket>();         
        
        mScreen = Screen.getInstance();
        mTicketWidth = mScreen.formatInt(mScreen.getPxForCm(Screen.Type.WIDTH, SkApplication.TICKET_CM_SIZE));
                
        // Copies into a new list, so the caller's list is left unchanged and a missing file only
        // hides that one ticket.
        for (int i = 0; i < tickets.size(); i++){
        	File file = new File(tickets.get(i).getBarcodeLocalPath());
        	if(file.exists()){
        		tempTickets.add(tickets.get(i));
        	}
        }    
        
        this.tickets = tempTickets;
    }

    @Override
    public int getCount() {
        return tickets.size();
    }
    
    @Override public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        
    	// position indexes the filtered list, not the list that was passed to the constructor.
    	SkTicket ticket = tickets.get(position);
    	
    	LayoutInflater inflater = ( LayoutInflater )context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	File file = new File(ticket.getBarcodeLocalPath());
    	View view = null;
    	
    	// The file is checked again because it may have been deleted after construction; in that
    	// case no view is added and null is returned as the page key.
    	if(file.exists()){
    		
    		ticket.getMovieName();
            String cinemaName = ticket.getComplexName();
            String cinemaNumber = ticket.getScreenName();
            String strDateBooked = ticket.getShowDateTime();
                        
            // Converts the show time from the yyyy-MM-dd'T'HH:mm:ss form into day, short month and
            // 24-hour time; if parsing throws, including on a null string, strDateBooked keeps its
            // raw value.
            try{                
                SimpleDateFormat sdfMySQL = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date dateBooked = sdfMySQL.parse(strDateBooked);
                SimpleDateFormat sdfDay = new SimpleDateFormat("dd MMM HH:mm");                
                strDateBooked = sdfDay.format(dateBooked);
            }catch(Exception ex){
                ex.printStackTrace();                
            }
            
            String summary = cinemaName + " ("+ cinemaNumber + ")";
                    	
        	view = inflater.inflate(R.layout.ticket_view_flipper_item, container, false);
        	
        	Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        	
        	ImageView imageBarcode = (ImageView) view.findViewById(R.id.imageBarcode);
        	// Width and height are both set to mTicketWidth, so the decoded bitmap is shown in a
        	// square box whatever its own size.
        	imageBarcode.getLayoutParams().width = mTicketWidth;
        	imageBarcode.getLayoutParams().height = mTicketWidth;        	
        	imageBarcode.setImageBitmap(bitmap);
        	
            ((TextView) view.findViewById(R.id.text_seat_numbers)).setText("Seat(s): " + ticket.getSeats());        	            
            ((TextView) view.findViewById(R.id.text_movie_summary)).setText(summary);
            ((TextView) view.findViewById(R.id.text_barcode_reference_number)).setText(ticket.getBarcodeReference());
            
            // A null or empty show time hides the date row entirely instead of leaving a blank
            // line.
            if(strDateBooked == null || strDateBooked.equals("")){
                view.findViewById(R.id.text_movie_date).setVisibility(View.GONE);
            }else{
                ((TextView) view.findViewById(R.id.text_movie_date)).setText(strDateBooked);
            }

        	container.addView(view);
    	}
        
        return view;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }
    
}
