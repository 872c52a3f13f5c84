/*
 * Turns a sky cover code into readable text, cached after the first non-null lookup.
 */
package com.velnovel.nauticalnav;

public class WxSkyCondition {
    boolean noData = true;
    boolean isNight = false;
    int coverage = 0;

    private String skyCondition;
    String skyCode;

    /**
     * Unknown codes give null, and a null code throws NullPointerException from the String switch.
     */
    private String describeCover(String code) {
        switch (code) {
            case "SKC":
            case "CLR":
            case "NSC":
                return isNight ? "Clear" : "Sunny";
            case "FEW":
                return "A Few Clouds";
            case "SCT":
                return "Partly Cloudy";
            case "BKN":
                return "Mostly Cloudy";
            case "OVC":
                return "Overcast";
            case "VV":
                return "Sky Obscured";
        }

        return null;
    }

    public String getSkyCondition() {
        // isNight is read only when the text is first computed; a null result is retried on the
        // next call.
        if (skyCondition == null) {
            skyCondition = describeCover(skyCode);
        }

        return skyCondition;
    }
}
