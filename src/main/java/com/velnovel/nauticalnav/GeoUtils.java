package com.velnovel.nauticalnav;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.google.android.gms.maps.model.LatLng;

import java.io.PrintWriter;
import java.io.StringWriter;

public class GeoUtils
{
	/**
	 * Converts radians to degrees.
	 */
	public static double toDegrees(double angleRadians)
	{
		return angleRadians * 57.29577951308232;
	}

    /**
     * Returns the bearing between two locations in degrees.
     */
	public static double bearingBetween(LatLng point1, LatLng point2)
	{
		double lon1 = toRadians(point1.longitude),
            lat1 = toRadians(point1.latitude);

		double lon2 = toRadians(point2.longitude),
            lat2 = toRadians(point2.latitude);

		double dL = lon2 - lon1;
		double dPhi = Math.log(Math.tan(lat2 / 2.0 + Math.PI / 4.0) / Math.tan(lat1 / 2.0 + Math.PI / 4.0));

		if (Math.abs(dL) > Math.PI)
			dL = (dL > 0.0) ? -(2.0 * Math.PI - dL) : (2.0 * Math.PI + dL);

		return (toDegrees(Math.atan2(dL, dPhi)) + 360.0) % 360.0;
	}

    /**
     * Returns a bitmap of an icon with text drawn on it.
     */
    public static Bitmap drawTextOnIcon(int iconId, String text)
    {
        // Create a mutable bitmap based on the original icon
        Resources resource = App.activity.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resource, iconId);
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Create a font to be used for drawing text
        Typeface typeface = Typeface.create("Helvetica", Typeface.BOLD);

        // Create an object used to draw most basic graphics
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(App.spToPx(14));

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        Canvas canvas = new Canvas(bitmap);
        int x = canvas.getWidth() / 2;
        int y = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));

        // Draw the text on the bitmap
        canvas.drawText(text, x, y, paint);

        return bitmap;
    }

    /**
     * Returns a bitmap of a text on a semi-transparent black box.
     * The bitmap is to be set for a marker's icon.
     */
    public static Bitmap createTextBadge(String text)
    {
        // Create a font to be used for drawing text
        Typeface typeface = Typeface.create("Helvetica", Typeface.BOLD);

        // Create an object used to draw most basic graphics
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(App.spToPx(14));

        // Create rectangle needed to contain the text
        Rect textRect = new Rect();

        int padding = App.dpToPx(5);

        // Get bounds needed for text
        paint.getTextBounds(text, 0, text.length(), textRect);

        // Create a bitmap with the size of the badge plus its padding
        Bitmap bitmap = Bitmap.createBitmap(
            textRect.width() + padding,
            textRect.height() + padding,
            Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        int x = canvas.getWidth() / 2;
        int y = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));

        // Draw the semi-transparent rectangle background
        paint.setColor(Color.argb(75, 0, 0, 0));
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        // Draw the text on the bitmap
        paint.setColor(Color.WHITE);
        canvas.drawText(text, x, y, paint);
        return bitmap;
    }

    /**
     * Formats a latitude/longitude value in map SDK's native decimal
     * degrees (DD) format, converting it to degrees, minutes, seconds
     * (DMS) format.
     */
    public static String formatDms(float x)
    {
        int degrees = Math.abs((int)x); // Get the first value
        float remainder = Math.abs(x) - degrees;
        int minutes = (int)(remainder * 60); // Get the second value
        int seconds = (int)((remainder - minutes / 60.0f) * 3600); // Get third value
        return String.format("%s° %s' %s\"",
            String.valueOf(degrees),
            String.valueOf(minutes), String.valueOf(seconds));
    }

    /**
     * Returns the StackTrace of a Java exception as a string.
     */
    public static String stackTraceToString(Throwable e)
    {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

	/**
	 * Returns distance between two locations.
	 */
	public static double distanceMeters(LatLng locValue1, LatLng locValue2)
    {
		double lat1 = locValue1.latitude;
		double lat2 = locValue2.latitude;
		double lon1 = locValue1.longitude;
		double lon2 = locValue2.longitude;

		double R = 6371009d; // Radius in meters
		double dLat = toRadians(lat2) - toRadians(lat1);
		double dLon = toRadians(lon2) - toRadians(lon1);
		double a = Math.sin(dLat / 2.0d) * Math.sin(dLat / 2.0d) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) *
				Math.sin(dLon / 2.0d) * Math.sin(dLon / 2.0d);
		double c = 2.0d * Math.atan2(Math.sqrt(a), Math.sqrt(1.0d - a));
		return R * c;
	}

    /**
     * Returns direction string of a bearing.
     */
    public static String compassPoint(double bearing)
    {
        if ((bearing >= 0 && bearing < 11.25) || (bearing >= 348.75 && bearing <= 360))
            return "N";
        else if (bearing >= 11.25 && bearing < 33.75)
            return "NNE";
        else if (bearing >= 33.75 && bearing < 56.25)
            return "NE";
        else if (bearing >= 56.25 && bearing < 78.75)
            return "ENE";
        else if (bearing >= 78.25 && bearing < 101.25)
            return "E";
        else if (bearing >= 101.25 && bearing < 123.75)
            return "ESE";
        else if (bearing >= 123.75 && bearing < 146.25)
            return "SE";
        else if (bearing >= 146.25 && bearing < 168.75)
            return "SSE";
        else if (bearing >= 168.75 && bearing < 191.25)
            return "S";
        else if (bearing >= 191.25 && bearing < 213.75)
            return "SSW";
        else if (bearing >= 213.75 && bearing < 236.25)
            return "SW";
        else if (bearing >= 236.25 && bearing < 258.75)
            return "WSW";
        else if (bearing >= 258.75 && bearing < 281.25)
            return "W";
        else if (bearing >= 281.25 && bearing < 303.75)
            return "WNW";
        else if (bearing >= 303.75 && bearing < 326.25)
            return "NW";
        else if (bearing >= 326.25 && bearing < 348.75)
            return "NNW";
        else
            return "Var";
    }

    /**
     * Converts degrees to radians.
    */
    public static double toRadians(double angleDegrees)
    {
        return angleDegrees * 0.017453292519943295;
    }

    /**
     * Returns the midpoint between two locations.
     */
    public static LatLng midpoint(LatLng locValue1, LatLng locValue2)
    {
        double L1 = toRadians(locValue1.longitude),
               p1 = toRadians(locValue1.latitude),
               L2 = toRadians(locValue2.longitude),
               p2 = toRadians(locValue2.latitude);

        double L2_L1 = L2 - L1;
        double a = Math.cos(p2) * Math.cos(L2_L1);
        double b = Math.cos(p2) * Math.sin(L2_L1);
        double c = Math.atan2(Math.sin(p1) + Math.sin(p2), Math.sqrt((Math.cos(p1) + a) * (Math.cos(p1) + a) + b * b));
        double L3 = L1 + Math.atan2(b, Math.cos(p1) + a);

        return new LatLng(toDegrees(c), toDegrees(L3));
    }
}
