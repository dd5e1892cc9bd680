/*
 * Lets the user rename or remove saved loyalty club cards and store the result. Each resume clears
 * the card container and rebuilds one row per card from loyaltyGetCards: the number is a fixed
 * label and the name sits in an edit field. A delete is confirmed in a dialog and goes through
 * loyaltyDeleteCard at once, while renames are written only when Save rebuilds the JSON array from
 * the rows still on screen. Cancel, and a Save that succeeds, end on showMovieList.
 */
package com.evrara.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubCardActivity extends BaseActivity
{
    /**
     * Set in initCards, which must run before any initCard call uses it.
     */
    LayoutInflater mLayoutInflater;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club_cards);
    }




    @Override
    public void onResume() {
        super.onResume();
        // Cards are rebuilt on each resume.
        initCards();
        initCardButtons();
    }

    /**
     * Adds one row for a card object. getString throws JSONException when number or name is
     * missing, and initCards catches it.
     */
    public void initCard(JSONObject card) throws JSONException {

        View cardSlot = mLayoutInflater.inflate(R.layout.club_cards_line, null);
        TextView cardNumberLabel = (TextView) cardSlot.findViewById(R.id.cardNumberLabel);
        cardNumberLabel.setText(card.getString("number"));
        EditText cardNumberEdit = (EditText) cardSlot.findViewById(R.id.cardNumberEdit);
        cardNumberEdit.setText(card.getString("name"));
        final String cardNumber = card.getString("number");
        final String cardName = card.getString("name");
        final RelativeLayout cardContainer = (RelativeLayout) cardSlot.findViewById(R.id.cardContainer);
        ImageView deleteCard = (ImageView) cardSlot.findViewById(R.id.cardDelete);
        deleteCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ClubCardActivity.this);
                builder.setMessage("Are you sure you want to remove " + cardNumber + "?")
                        .setCancelable(false)
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The card is removed from storage at once, unlike a rename, which
                                // waits for Save. With no cards left, the error dialog sends the
                                // user back to the movie list; otherwise only this row's container
                                // is taken off the screen.
                                int remainingCards = loyaltyDeleteCard(cardName, cardNumber);
                                if (remainingCards == 0) {
                                    showErrorMessage("You have no more club cards to manage.", true);
                                }
                                else {
                                    ViewGroup vg = (ViewGroup) cardContainer.getParent();
                                    vg.removeView(cardContainer);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // alertDialog is an inherited field that each new dialog overwrites.
                alertDialog = builder.create();
                alertDialog.show();
            }
        });
        LinearLayout layoutCardSlots = (LinearLayout) findViewById(R.id.cardsContainer);
        layoutCardSlots.addView(cardSlot);

    }




    public void initCards() {
        mLayoutInflater = getLayoutInflater();
        ((LinearLayout) findViewById(R.id.cardsContainer)).removeAllViews();
        JSONArray cards = loyaltyGetCards();

        int length = cards.length();
        for (int count = 0; count < length; count++) {
            try {
                JSONObject card = cards.getJSONObject(count);
                initCard(card);
            } catch (JSONException e) {
                showErrorMessage("Error getting saved cards : " + e.getMessage(), true);
                e.printStackTrace();
                break;
            }
        }
    }






    public void initCardButtons() {

        Button btnCardCancel = (Button)findViewById(R.id.btnCardCancel);
        btnCardCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              showMovieList();
            }
        });

        Button btnCardSave = (Button)findViewById(R.id.btnCardSave);
        btnCardSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveCards();
            }
        });



    }

    /**
     * Builds the array from the rows in screen order, so cards already deleted, whose rows are
     * gone, are left out.
     */
    public void saveCards() {
        JSONArray cards = new JSONArray();
        LinearLayout layoutCardSlots = (LinearLayout) findViewById(R.id.cardsContainer);
        int cardAmount = layoutCardSlots.getChildCount();
        for (int count = 0; count < cardAmount; count++) {
            try {
                JSONObject card = new JSONObject();
                View cardContainer = layoutCardSlots.getChildAt(count);
                card.put("number", ((TextView)cardContainer.findViewById(R.id.cardNumberLabel)).getText().toString());
                EditText cardNumberEdit = ((EditText)cardContainer.findViewById(R.id.cardNumberEdit));
                // Trims the name and keeps only digits, spaces and the ASCII range A to z, which
                // also takes in the six symbols between Z and a. For example, " My Card! " becomes
                // "My Card".
                String name = cardNumberEdit.getText().toString().trim().replaceAll("[^0-9A-z ]", "");
                // A cleaned name under 3 characters stops the whole save. Nothing is written, the
                // field shows the cleaned text and the screen stays open.
                if (name.length() < 3) {
                    showErrorMessage("All aliases have to be at least 3 characters long.", false);
                    cardNumberEdit.setText(name);
                    return;

                }
                card.put("name", cardNumberEdit.getText().toString().trim().replaceAll("[^0-9A-z ]", ""));
                cards.put(card);
            } catch (JSONException e) {
                showErrorMessage("Error getting saved cards : " + e.getMessage(), true);
                e.printStackTrace();
                return;
            }

        }
        SharedPreferences sharedPrefs = getSharedPreferences("SkPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The whole list replaces the stored value. commit writes synchronously before the movie
        // list is shown.
        editor.putString("loyaltyCards", cards.toString());
        editor.commit();
        showMovieList();

    }

    /**
     * With close true, the Ok button also leaves for the movie list; with false it only dismisses
     * the dialog.
     */
    public void showErrorMessage(String message, boolean close) {
        final boolean reallyClose = close;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (reallyClose) {
                            showMovieList();
                        }
                        dialog.dismiss();
                    }
                });

        alertDialog = builder.create();
        alertDialog.show();
    }

}
