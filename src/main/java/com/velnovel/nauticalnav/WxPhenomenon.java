/*
 * Holds the coded parts of one present-weather group and turns each part into words for
 * WxObservation.getSummary. All six getters share one lookup table in decodeCode, and each caches
 * its decoded text in the matching private field on first use. A code that is absent or not in the
 * table decodes to null, and the caller leaves that part out.
 */
package com.velnovel.nauticalnav;

public class WxPhenomenon{
    /**
     * The codes are set directly by code in the same package; each private text field holds the
     * decoded form of one code.
     */
    String descriptorCode;
    String intensityCode;
    String obscurationCode;
    String otherCode;
    String precipitationCode;
    String proximityCode;
    boolean noData = true;
    /**
     * Null means either not decoded yet or nothing to decode. In the second case, decodeCode runs
     * again on each call and again returns null.
     */
    private String descriptorText;
    private String intensityText;
    private String obscurationText;
    private String otherText;
    private String precipitationText;
    private String proximityText;

    /**
     * Returns null for any code not listed, and for a null (absent) code.
     */
    private String decodeCode(String code){
        // Needed because a switch on a null String throws NullPointerException.
        if(code == null)
            return null;
        // The table is shared, so a code means the same thing in any field: "SH" gives "Showers"
        // whether it is the descriptor or the precipitation.
        switch(code){
            case "VC":
                return "in the vicinity";
            case "DS":
                return "Duststorm";
            case "FC":
                return "Funnel Cloud";
            case "SQ":
                return "Squall";
            case "DR":
                return "Low drifting";
            case "MI":
                return "Shallow";
            case "PR":
                return "Partial";

            case "SH":
                return "Showers";
            case "TS":
                return "Thunderstorm";
            case "FZ":
                return "Freezing";
            case "BL":
                return "Blowing";

            case "BC":
                return "Patches of";

            case "IC":
                return "Ice Crystals";
            case "HZ":
                return "Haze";
            case "FU":
                return "Smoke";
            case "FG":
                return "Fog";
            case "PY":
                return "Spray";
            case "SA":
                return "Sand";
            case "PO":
                return "Dust/Sand Whirls";
            case "SS":
                return "Sandstorm";
            case "DU":
                return "Widespread Dust";
            case "PL":
                return "Ice Pellets";
            case "UP":
                return "Wintry Mix";
            case "BR":
                return "Mist";
            case "SN":
                return "Snow";
            case "SG":
                return "Snow Grains";
            case "VA":
                return "Volcanic Ash";
            case "DZ":
                return "Drizzle";
            case "RA":
                return "Rain";
            case "GR":
                return "Hail";
            case "GS":
                return "Small Hail/Pellets";

            // Only the signs "-" and "+" map to an intensity word; any other intensity code gives
            // null.
            case "-":
                return "Light";
            case "+":
                return "Heavy";
        }
        return null;
    }

    /**
     * Because the text is cached, changing descriptorCode after the first call does not change the
     * result.
     */
    public String getDescriptor(){
        if(descriptorText == null)
            descriptorText = decodeCode(descriptorCode);
        return descriptorText;
    }

    public String getIntensity(){
        if(intensityText == null)
            intensityText = decodeCode(intensityCode);
        return intensityText;
    }

    public String getObscuration(){
        if(obscurationText == null)
            obscurationText = decodeCode(obscurationCode);
        return obscurationText;
    }

    public String getOther(){
        if(otherText == null)
            otherText = decodeCode(otherCode);
        return otherText;
    }

    public String getPrecipitation(){
        if(precipitationText == null)
            precipitationText = decodeCode(precipitationCode);
        return precipitationText;
    }

    public String getProximity(){
        if(proximityText == null)
            proximityText = decodeCode(proximityCode);
        return proximityText;
    }
}
