package com.velnovel.nauticalnav;

/**
 * One weather phenomenon as a set of short codes. Each code is turned into text on first use.
 */
public class WxPhenomenon{
    String descriptorCode;
    String phenomenonCode;
    String tertiaryCode;
    String vicinityCode;
    String secondaryCode;
    String intensityCode;
    boolean enabled = true;
    private String descriptorText;
    private String phenomenonText;
    private String tertiaryText;
    private String vicinityText;
    private String secondaryText;
    private String intensityText;

    /**
     * Returns null for any code not listed, and for a null (absent) code.
     */
    private String decodeCode(String code){
        if(code == null)
            return null;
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

            // Intensity markers: "-" means light and "+" means heavy.
            case "-":
                return "Light";
            case "+":
                return "Heavy";
        }
        return null;
    }

    /**
     * The text is cached only when it is non-null. Unknown codes are decoded again on every call,
     * and changing a code after the first call has no effect.
     */
    public String getDescriptor(){
        if(descriptorText == null)
            descriptorText = decodeCode(descriptorCode);
        return descriptorText;
    }

    public String getPhenomenon(){
        if(phenomenonText == null)
            phenomenonText = decodeCode(phenomenonCode);
        return phenomenonText;
    }

    public String getTertiary(){
        if(tertiaryText == null)
            tertiaryText = decodeCode(tertiaryCode);
        return tertiaryText;
    }

    public String getVicinity(){
        if(vicinityText == null)
            vicinityText = decodeCode(vicinityCode);
        return vicinityText;
    }

    public String getSecondary(){
        if(secondaryText == null)
            secondaryText = decodeCode(secondaryCode);
        return secondaryText;
    }

    public String getIntensity(){
        if(intensityText == null)
            intensityText = decodeCode(intensityCode);
        return intensityText;
    }
}
