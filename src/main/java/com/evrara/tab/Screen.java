package com.evrara.tab;

import android.content.Context;
import android.util.DisplayMetrics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Screen 
{
    /**
     * A single shared instance, created lazily in createInstance and never replaced; later calls
     * are ignored.
     */
    private static Screen mScreen;

    // The number of centimeter per inch.
    private static final double CM_IN_INCH = 2.54;

    private double mWidthPx;
    private double mHeightPx;
    private double mWidthCm;
    private double mHeightCm;

    private double mXDpi;
    private double mYDpi;

    private double mDensity;
    private double mDensityDpi;
    private double mDensityScale;

    public static final int ALL_DECIMALS = -1;
    
    /**
     * {@link Screen} is a singleton, so before anyone can call
     * {@link #getInstance()} you create a instance of {@link Screen}.
     * 
     * @param context The context as given by your {@link Activity} or
     *  {@link Service}.
     */
    public static void createInstance(Context context)
    {
        // Not synchronized, so this relies on being called on one thread, such as the main thread.
        if (mScreen == null) {
             mScreen = new Screen(context);
        }
    }

    /**
     * @return An instance of {@link Screen}.
     */
    public static Screen getInstance() throws NoInstanceCreatedException {
        // Fails loudly instead of returning null, so a missing createInstance shows up at the
        // first use.
        if (mScreen == null) {
            throw new NoInstanceCreatedException("createInstance(context) needs to be called before getInstance() is called.");
        }
        return mScreen;
    }

    /**
     * Create a instance of {@link Screen}, which can be
     * obtained by calling {@link #getInstance()}.
     * 
     * @param context The context as given by your {@link Activity} or
     *  {@link Service}.
     */
    private Screen(Context context)
    {
        setData(context);
    }

    /**
     * Update all data associated with screen.
     * 
     * When the screen changes orientation landscape to portrait or reverse,
     * the screen width and height associated with the instance of {@link Screen} need updating.
     * 
     * @param context The context as given by your {@link Activity} or {@link Service}.
     */
    public void update(Context context)
    {
        setData(context);
    }

    /**
     * Get the pixel count for the given distance.
     * 
     * @param type Get pixel count for height or width.
     * @param newCm The distance in centimeter to get pixel count for.
     */
    public double getPxForCm(Type type, double newCm) {

        double px;
        double cm;
        switch (type) {
            case HEIGHT:
                px = mHeightPx;
                cm = mHeightCm;
                break;

            // Any type other than HEIGHT falls through to the width values.
            case WIDTH:
            default:
                px = mWidthPx;
                cm = mWidthCm;
                break;
        }

        // If the dpi, and so the cm size, is 0, this gives Infinity or NaN.
        double ratio = (newCm / cm);
        double pxConvert = px * ratio;

        // We don't want to return a pixel count that is higher than the total amount of pixels.
        if (pxConvert > px) {
            pxConvert = px;
        }

        return pxConvert;
    }

    /**
     * Set all the stuff on this instance of {@link Screen}
     * 
     * @param context The context as given by your {@link Activity} or
     *  {@link Service}.
     */
    private void setData(Context context) 
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        mWidthPx = metrics.widthPixels;
        mHeightPx = metrics.heightPixels;

        mXDpi = metrics.xdpi;
        mYDpi = metrics.ydpi;

        mDensity = metrics.density;
        mDensityDpi = metrics.densityDpi;
        mDensityScale = metrics.scaledDensity;

        // Dividing the pixel width and height with the DPI value
        // we get them measured in inch on the Android screen.
        //
        // Inch width * CM_IN_INCH = Width in cm.
        mWidthCm = (mWidthPx / mXDpi) * CM_IN_INCH;
        mHeightCm = (mHeightPx / mYDpi) * CM_IN_INCH;
    }

    /**
     * Round a double to the given amount of decimals.
     * 
     * For example:
     * <p>
     * formatDouble(1.23456, 2) = 1.23.
     * 
     * @param number The double to format.
     * @param decimals The number of decimals you want.
     * @return The rounded double, or 0.0 if the formatted value could not be parsed.
     */
    public double formatDouble(double number, int decimals)
    {
        // With "#." and no digits after it, decimals of 0 or less round to a whole number.
        String format = "#.";

        for (int i = 0; i < decimals; i++) {
            format = format + "#"; 
        }

        DecimalFormat df = new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.US));
        double value = 0.0;
        try {
            // The format uses Latin digits and a dot as the decimal mark whatever the default
            // locale, so parseDouble accepts it; a comma would be turned into a dot.
            String x = df.format(number).replace(",", ".");
            // Grouping separators, as well as a non-finite input formatted as a symbol, fail to
            // parse and return 0.0.
            value = Double.parseDouble(x);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
    * Rounds a floating point value to an int.
    * <p>
    * For example:
    * <p>
    * round(3.49)    = 3
    * round(3.50)    = 4
    * 
    * @param number The value to round.
    * @return The value rounded to an int.
    */
    public int formatInt(double number) {
        // Math.round rounds half up, so -3.5 gives -3, and values outside the int range are
        // clipped to the int limits.
        return (int)Math.round(number);
    }

    /**
     * Depending on whether or not decimals should be limited
     * for the get methods.
     *
     * @param number The number to get.
     * @param numDecimals {@link #ALL_DECIMALS} to return the number unchanged,
     *  any other integer value to round to that many decimals.
     * @return The number from the get methods.
     */
    private double handleGetFormat(double number, int numDecimals) {
        // ALL_DECIMALS is -1; any other negative value rounds to a whole number through
        // formatDouble.
        return (numDecimals != Screen.ALL_DECIMALS) ? formatDouble(number, numDecimals) : number;
    }

    public double getWidthPx(int numDecimals) {
        return handleGetFormat(mWidthPx, numDecimals);
    }

    public double getHeightPx(int numDecimals) {
        return handleGetFormat(mHeightPx, numDecimals);
    }

    public double getWidthCm(int numDecimals) {
        return handleGetFormat(mWidthCm, numDecimals);
    }

    public double getHeightCm(int numDecimals) {
        return handleGetFormat(mHeightCm, numDecimals);
    }

    public double getXDpi(int numDecimals) {
        return handleGetFormat(mXDpi, numDecimals);
    }

    public double getYDpi(int numDecimals) {
        return handleGetFormat(mYDpi, numDecimals);
    }

    public double getDensity(int numDecimals) {
        return handleGetFormat(mDensity, numDecimals);
    }

    public double getDensityDpi(int numDecimals) {
        return handleGetFormat(mDensityDpi, numDecimals);
    }

    public double getDensityScale(int numDecimals) {
        return handleGetFormat(mDensityScale, numDecimals);
    }

    @Override
    public String toString()
    {
        StringBuilder encloseBuilder = new StringBuilder();

        encloseBuilder.append("Screen [");
        encloseBuilder.append("mWidthPx=");
        encloseBuilder.append(mWidthPx);
        encloseBuilder.append(", ");
        encloseBuilder.append("mHeightPx=");
        encloseBuilder.append(mHeightPx);
        encloseBuilder.append(", ");
        encloseBuilder.append("mWidthCm=");
        encloseBuilder.append(mWidthCm);
        encloseBuilder.append(", ");
        encloseBuilder.append("mHeightCm=");
        encloseBuilder.append(mHeightCm);
        encloseBuilder.append(", ");
        
        encloseBuilder.append("mXDpi=");
        encloseBuilder.append(mXDpi);
        encloseBuilder.append(", ");
        encloseBuilder.append("mYDpi=");
        encloseBuilder.append(mYDpi);
        encloseBuilder.append(", ");

        encloseBuilder.append("mDensity=");
        encloseBuilder.append(mDensity);
        encloseBuilder.append(", ");
        encloseBuilder.append("mDensityDpi=");
        encloseBuilder.append(mDensityDpi);
        encloseBuilder.append(", ");
        encloseBuilder.append("mDensityScale=");
        encloseBuilder.append(mDensityScale);
        encloseBuilder.append("]");

        return encloseBuilder.toString();
    }

    /**
     * Enum to use for declaring what value you want to either set or
     * get. In example, if you want to get the pixel value of a
     * certain number of centimeters, you need to tell it what is
     * the target area, is it width or height.
     */
    public enum Type {
        /**
         * The screen width. 
         */
        WIDTH, 
        
        /**
         * The screen height.
         */
        HEIGHT
    }
    
    /**
     * Simple exception class for when you haven't created an instance
     * of {@link Screen} class before getting the instance.
     */
    public static class NoInstanceCreatedException extends RuntimeException
    {
        public NoInstanceCreatedException(String message) {
            super(message);
        }

        public NoInstanceCreatedException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }
}
