/*
 * Shows two lists of cinemas for the cinema and region chosen in SkApplication: those closest to
 * the selected cinema, ordered by distance, and the other cinemas of its region, ordered by name.
 * Each resume first collects the cinema ids of all movies into a whitelist. Then initNearestList
 * fills the first list and returns the ids it showed, and initRegionList leaves those ids out of
 * the second list. When both lists come back empty, the host activity's showAreaFilter is called
 * by reflection. A tap on any row hands the chosen cinema to the host's onActivityResult in the
 * same way.
 */
package com.evrara.tab;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * Needs a host activity whose layout holds the closest-cinema sections and headings, since the
 * list builders look them up through getActivity() rather than through the fragment's own view.
 */
public class ClosestCinemaFragment extends Fragment
{
    private static final boolean DEBUG = false;
    public final String TAG = getClass().getSimpleName();
    public SkApplication skApp;
    MovieDbAdapter movieDb;
    /**
     * Comma-separated cinema ids that appear on at least one movie, built in onResume and read by
     * both list builders. An empty string means no id filter is added to either query.
     */
    String cinemaIdWhitelist = null;
    /**
     * Set only from saved state in onCreateView; nothing else in this class reads it.
     */
    int movieId = 0;
    /**
     * The inflated layout, kept so initButtons can find the change button in it.
     */
    ViewGroup contentView = null;

    /**
     * The movie id and return target go into the argument bundle but are not read back: the lists
     * follow the cinema and region chosen in SkApplication.
     */
    public static ClosestCinemaFragment newInstance(int movieId, int returnTo)
    {

        ClosestCinemaFragment newFragment = new ClosestCinemaFragment();

        Bundle args = new Bundle();
        args.putInt("movieId", movieId);
        args.putInt("returnTo", returnTo);
        newFragment.setArguments(args);

        return newFragment;
    }

    public static ClosestCinemaFragment newInstance(int movieId)
    {
        return newInstance(movieId, 0);
    }

    public static ClosestCinemaFragment newInstance()
    {
        return newInstance(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        contentView = (ViewGroup) inflater.inflate(R.layout.closest_cinema, container, false);
        if (savedInstanceState != null)
        {
            // Only the saved-state copy of movieId is read here. The "movieId" argument from
            // newInstance is not read.
            movieId = savedInstanceState.getInt("movieId", 0);
        }
        // The shared adapter from SkApplication serves the queries in both list builders.
        movieDb = SkApplication.db;

        return contentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reset on each resume so that ids gathered on an earlier resume do not carry over.
        cinemaIdWhitelist = "";
        // Temporarily clear the cinema and time filters to collect cinemas for all movies
        int savedCinemaId = SkApplication.cinemaId;
        int savedTimeId = SkApplication.timeId;
        SkApplication.cinemaId = 0;
        SkApplication.timeId = 0;
        Cursor cursorMovies = SkApplication.db.getMoviesNoGenre();
        // The saved filters are put back right after the query, so the rest of the app keeps its
        // cinema and time selection.
        SkApplication.cinemaId = savedCinemaId;
        SkApplication.timeId = savedTimeId;
        // Each movie row's cinema_ids text is appended in turn. An empty cursor leaves the
        // whitelist empty, and the queries then run without an id filter.
        cursorMovies.moveToFirst();
        while (!cursorMovies.isAfterLast()) {
            cinemaIdWhitelist += cursorMovies.getString(cursorMovies.getColumnIndex("cinema_ids"));
            cursorMovies.moveToNext();
        }
        cursorMovies.close();

        // The collected text is split by getStringArrayFromCsv and joined again with commas, so it
        // can go inside the SQL IN clauses.
        String[] whitelistArray =  MovieDbAdapter.getStringArrayFromCsv(cinemaIdWhitelist);
        cinemaIdWhitelist = TextUtils.join(",", whitelistArray);

        // The nearest list must be built first, because the ids it returns are excluded from the
        // region list.
        String nearestIds = initNearestList();
        int cinemasInRegion = initRegionList(nearestIds);

        // An empty nearest result ("") together with zero region cinemas leaves nothing to show,
        // so the host is asked to open its area filter. If the host has no public showAreaFilter,
        // the exception is swallowed and nothing happens. When only one list is empty, only that
        // section is hidden.
        if (nearestIds.equals("") && cinemasInRegion == 0) {
            try {
                Method sMethod = getActivity().getClass().getMethod("showAreaFilter");
                sMethod.invoke(getActivity());
            }
            catch (Exception e) {}
        }
        else if (nearestIds.equals("")) {
            getActivity().findViewById(R.id.layoutClosestCinema).setVisibility(View.GONE);
        }
        else if (cinemasInRegion == 0) {
            getActivity().findViewById(R.id.layoutClosestRegionCinemas).setVisibility(View.GONE);
        }

        // Runs after the lists are filled, so the bottom padding is set again on each resume.
        addPaddingForOverlay();
        initButtons();
    }

    /**
     * Gives the scroll area a bottom padding equal to the overlay's height plus
     * SkApplication.overlayPadding in dp, so the last rows can scroll clear of the overlay.
     * getHeight returns 0 before the overlay has been laid out, and then only the dp part applies.
     */
    protected void addPaddingForOverlay() {
        LinearLayout layoutOverlay = (LinearLayout)getView().findViewById(R.id.layoutClosestCinemaOverlay);
        int overlayHeight = layoutOverlay.getHeight();
        // Convert to pixels
        final float scale = this.getResources().getDisplayMetrics().density;
        // Converts dp to px with rounding: an overlayPadding of 50 at density 2.0 gives 100.5,
        // which the cast turns into 100 px.
        overlayHeight += (int) (SkApplication.overlayPadding * scale + 0.5f);


        LinearLayout layoutScrollArea = (LinearLayout)getView().findViewById(R.id.layoutClosestCinemaScrollArea);
        // Left and right padding become 0; the existing top padding is kept.
        layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);


    }
    protected void initButtons() {

        Button btnClosestCinemaChange = (Button)contentView.findViewById(R.id.btnClosestCinemaChange);
        SkApplication.styleButton(btnClosestCinemaChange);

        // On tablets the overlay gets 30 dp of right padding. At density 1.5 that is 45.5, which
        // the cast turns into 45 px.
        if (SkApplication.isTablet) {
            View layoutClosestCinemaOverlay =  contentView.findViewById(R.id.layoutClosestCinemaOverlay);
            final float scale = this.getResources().getDisplayMetrics().density;
            int gradientPadding = (int) (30 * scale + 0.5f);
            layoutClosestCinemaOverlay.setPadding(layoutClosestCinemaOverlay.getPaddingRight(), layoutClosestCinemaOverlay.getPaddingTop(), gradientPadding, layoutClosestCinemaOverlay.getPaddingBottom());
        }

        // The change button uses the same reflective showAreaFilter call as onResume, so with a
        // host that lacks that method a tap does nothing.
        btnClosestCinemaChange.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Method sMethod = getActivity().getClass().getMethod("showAreaFilter");
                    sMethod.invoke(getActivity());
                }
                catch (Exception e) {}
            }
        });
    }
    /**
     * Fills the closest-cinema section from closest_cinemas rows whose parent_id is the selected
     * cinema, nearest first. It returns their cinema ids, each followed by a comma, such as
     * "12,15,". The result is "" when the cursor is null or empty.
     */
    protected String initNearestList()
    {

        String excludeIds = "";
        // With cinemaId 7, commercial mode and an empty whitelist, the selection is just
        // "parent_id =  7". Otherwise the type 3 test and the whitelist IN clause are appended.
        String selection = String.format(
                "%s =  %s",
                "parent_id",
                SkApplication.cinemaId);
        if (!SkApplication.isCommercial) {
            selection += String.format(" AND type =  %s", 3);
        }
        if (!cinemaIdWhitelist.equals("")) {
            selection += String.format(" AND cinema_id IN (%s)", cinemaIdWhitelist);
        }
        Cursor cursorClosest = movieDb.query("closest_cinemas", null, selection, null, "distance ASC");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ViewGroup contentView =  (ViewGroup)getActivity().findViewById(android.R.id.content);
        LinearLayout listClosest = (LinearLayout) contentView.findViewById(R.id.layoutClosestCinema);
        // The rows of the last resume go, and the section shows again unless onResume hides it.
        listClosest.removeViews(1, listClosest.getChildCount() - 1);
        listClosest.setVisibility(View.VISIBLE);

        // The section has already been cleared and made visible, so a null cursor leaves it shown
        // but empty.
        if (cursorClosest == null) return excludeIds;

        int colId = cursorClosest.getColumnIndex("cinema_id");
        int colName = cursorClosest.getColumnIndex("name");
        int colTypeName = cursorClosest.getColumnIndex("type_name");
        int colType = cursorClosest.getColumnIndex("type");
        int colDistance = cursorClosest.getColumnIndex("distance");

        cursorClosest.moveToFirst();
        while (!cursorClosest.isAfterLast()) {
            View closestRow = inflater.inflate(R.layout.closest_cinema_row, null);

            TextView textClosestCinemaName = (TextView)closestRow.findViewById(R.id.textClosestCinemaName);
            TextView textClosestCinemaType = (TextView)closestRow.findViewById(R.id.textClosestCinemaType);
            TextView textClosestCinemaDistance = (TextView)closestRow.findViewById(R.id.textClosestCinemaDistance);

            final String closestCinemaId = cursorClosest.getString(colId);
            final String closestCinemaName = cursorClosest.getString(colName);
            // typeLabel keeps the upper-cased type name only when it is NOUVEAU; any other type
            // shows as blank.
            final String closestCinemaTypeName = typeLabel(cursorClosest.getString(colTypeName).toUpperCase());
            final String closestCinemaType = cursorClosest.getString(colType);
            String closestCinemaDistance = cursorClosest.getString(colDistance);


            textClosestCinemaName.setText(closestCinemaName);
            textClosestCinemaType.setText(closestCinemaTypeName);
            // The distance text is parsed and rounded to whole km, so "2.6" shows as "3 km".
            textClosestCinemaDistance.setText(Math.round(Double.parseDouble(closestCinemaDistance)) + " km");

            // Hover styling applies in non-commercial mode or when the app type is 3. The heading
            // colour below is chosen by the opposite test.
            if (!SkApplication.isCommercial ||  SkApplication.type == 3) {
                closestRow.setBackgroundResource(R.drawable.n_list_item_hover);
                textClosestCinemaName.setTextAppearance(getActivity(), R.style.NMediumHoverText);
                textClosestCinemaDistance.setTextAppearance(getActivity(), R.style.NMediumHoverText);
                textClosestCinemaType.setTextAppearance(getActivity(), R.style.NSmallHoverTextAlt);
            }
            // A tap packs the cinema, its type and the current region into an Intent and logs a
            // tracking event. It then resets the genre filter to 0 before handing the Intent to
            // the host.
            closestRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("com.evrara.tab.cinemaId", Integer.parseInt(closestCinemaId));
                    intent.putExtra("com.evrara.tab.cinemaName", closestCinemaName);
                    intent.putExtra("com.evrara.tab.type", Integer.parseInt(closestCinemaType));
                    intent.putExtra("com.evrara.tab.typeName", closestCinemaTypeName);
                    intent.putExtra("com.evrara.tab.regionName", SkApplication.regionName);
                    intent.putExtra("com.evrara.tab.regionId", SkApplication.regionId);
                    Tracker trackEvent = new Tracker("CinemaFilter - Closest");
                    trackEvent.add("cinemaName", closestCinemaName);
                    trackEvent.add("selectionType", "ClosestCinemas");
                    trackEvent.commit();
                    SkApplication.genreId = 0;
                    try {
                        // The selection reaches the host through onActivityResult with request
                        // code 4 and RESULT_OK. This reuses the same path as a cinema
                        // picked from another screen.
                        Method sMethod = getActivity().getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
                        sMethod.invoke(getActivity(), new Object[]{SkApplication.CLOSEST_CINEMA_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, intent});
                    }
                    catch (Exception e) {}
                }
            });
            listClosest.addView(closestRow);

            // Ids are appended in row order, so the returned list matches the rows shown.
            excludeIds += closestCinemaId + ",";
            cursorClosest.moveToNext();


        }
        cursorClosest.close();

        TextView textHeading = (TextView)getActivity().findViewById(R.id.textClosestCinemaHeading);
        String textHighlightColor;
        if (SkApplication.isCommercial && SkApplication.type != 3) {
            textHighlightColor = SkApplication.textBlue;
        }
        else {
            textHighlightColor = SkApplication.textGreen;
        }
        // Html.fromHtml colours only the leading words. The upper-cased cinema name that follows
        // keeps the default colour: blue is used for commercial apps of other types, green
        // otherwise.
        textHeading.setText(Html.fromHtml(String.format("<font color=\"#%s\">CINEMAS NEAR</font> %s", textHighlightColor, SkApplication.cinemaName.toUpperCase())));
        TextView textChangeRegion = (TextView)getActivity().findViewById(R.id.textClosestCinemaChangeHeading);
        textChangeRegion.setText(String.format("SHOWING CINEMAS IN THE %s", SkApplication.regionName.toUpperCase()));
        return excludeIds;
    }



    /**
     * Returns typeName for "nouveau" (in any case) and "" otherwise.
     */
    public String typeLabel (String typeName)
    {
        if (!typeName.equalsIgnoreCase("nouveau")) {
            return "";
        }
        else {
            return  typeName;
        }
    }

    /**
     * Fills the other-cinemas section with the selected region's cinemas, sorted by name. It
     * leaves out the ids shown in the nearest list and the selected cinema itself. Returns the
     * number of rows shown, or 0 for a null cursor.
     */
    protected int initRegionList(String excludeIds)
    {
        // The selected cinema id is appended: "12,15," with cinemaId 7 becomes "12,15,,7". That
        // string goes through getStringArrayFromCsv and a comma join before it is used in NOT IN.
        String[] excludeIdsArray =  MovieDbAdapter.getStringArrayFromCsv(excludeIds + "," + SkApplication.cinemaId);
        excludeIds = TextUtils.join(",", excludeIdsArray);

        String selection = String.format(
                "%s = %s AND %s NOT IN(%s)",
                "region_id",
                SkApplication.regionId, "_id", excludeIds);
        if (!SkApplication.isCommercial) {
            selection += String.format(" AND type =  %s", 3);
        }
        if (!cinemaIdWhitelist.equals("")) {
            selection += String.format(" AND _id IN (%s)", cinemaIdWhitelist);
        }
        Cursor cursorClosest = movieDb.query("cinemas", null, selection, null, "name ASC");

        // Unlike in the nearest list, a null cursor returns before any clearing, so this section
        // keeps its old rows and visibility.
        if (cursorClosest == null)
        {
            return 0;
        }
        else
        {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            ViewGroup contentView =  (ViewGroup)getActivity().findViewById(android.R.id.content);
            LinearLayout listClosest = (LinearLayout) contentView.findViewById(R.id.layoutClosestRegionCinemas);
            // The rows of the last resume go, and the section shows again unless onResume hides it.
            listClosest.removeViews(1, listClosest.getChildCount() - 1);
            listClosest.setVisibility(View.VISIBLE);

            int colId = cursorClosest.getColumnIndex("_id");
            int colName = cursorClosest.getColumnIndex("name");
            int colTypeName = cursorClosest.getColumnIndex("type_name");
            int colType = cursorClosest.getColumnIndex("type");

            cursorClosest.moveToFirst();
            while (!cursorClosest.isAfterLast()) {
                View closestRow = inflater.inflate(R.layout.closest_cinema_row, null);

                TextView textClosestCinemaName = (TextView)closestRow.findViewById(R.id.textClosestCinemaName);
                TextView textClosestCinemaType = (TextView)closestRow.findViewById(R.id.textClosestCinemaType);
                TextView textClosestCinemaDistance = (TextView)closestRow.findViewById(R.id.textClosestCinemaDistance);
                if (!SkApplication.isCommercial ||  SkApplication.type == 3) {
                    closestRow.setBackgroundResource(R.drawable.n_list_item_hover);
                    textClosestCinemaName.setTextAppearance(getActivity(), R.style.NMediumHoverText);
                    textClosestCinemaDistance.setTextAppearance(getActivity(), R.style.NMediumHoverText);
                    textClosestCinemaType.setTextAppearance(getActivity(), R.style.NSmallHoverTextAlt);
                }
                final String closestCinemaId = cursorClosest.getString(colId);
                final String closestCinemaName = cursorClosest.getString(colName);
                final String closestCinemaTypeName = typeLabel(cursorClosest.getString(colTypeName).toUpperCase());
                final String closestCinemaType = cursorClosest.getString(colType);

                textClosestCinemaName.setText(closestCinemaName);
                textClosestCinemaType.setText(closestCinemaTypeName);
                // Region rows carry no distance, so that field is hidden.
                textClosestCinemaDistance.setVisibility(View.GONE);

                closestRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("com.evrara.tab.cinemaId", Integer.parseInt(closestCinemaId));
                        intent.putExtra("com.evrara.tab.cinemaName", closestCinemaName);
                        intent.putExtra("com.evrara.tab.type", Integer.parseInt(closestCinemaType));
                        intent.putExtra("com.evrara.tab.typeName", closestCinemaTypeName);
                        intent.putExtra("com.evrara.tab.regionName", SkApplication.regionName);
                        intent.putExtra("com.evrara.tab.regionId", SkApplication.regionId);
                        // Only rows in the region list add returnToList, asking the host to go
                        // back to the movie list.
                        intent.putExtra("com.evrara.tab.returnToList", SkApplication.RETURN_TO_MOVIELIST);
                        Tracker trackEvent = new Tracker("CinemaFilter - Closest");
                        trackEvent.add("cinemaName", closestCinemaName);
                        trackEvent.add("selectionType", "OthersInRegion");
                        trackEvent.commit();
                        SkApplication.genreId = 0;
                        try {
                            Method sMethod = getActivity().getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
                            sMethod.invoke(getActivity(), new Object[]{SkApplication.CLOSEST_CINEMA_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, intent});
                        }
                        catch (Exception e) {}

                    }
                });
                listClosest.addView(closestRow);

                excludeIds += closestCinemaId + ",";
                cursorClosest.moveToNext();



            }


            TextView textHeading = (TextView)getActivity().findViewById(R.id.textClosestRegionHeading);
            String textHighlightColor;
            if (SkApplication.isCommercial && SkApplication.type != 3) {
                textHighlightColor = SkApplication.textBlue;
            }
            else {
                textHighlightColor = SkApplication.textGreen;
            }
            // Same colour rule as the nearest heading, followed by the upper-cased region name.
            textHeading.setText(Html.fromHtml(String.format("<font color=\"#%s\">OTHER CINEMAS IN</font> %s", textHighlightColor, SkApplication.regionName.toUpperCase())));
        }

        // The count is read before the cursor is closed.
        int cinemasInRegion = cursorClosest.getCount();
        cursorClosest.close();
        return cinemasInRegion;
    }







}
