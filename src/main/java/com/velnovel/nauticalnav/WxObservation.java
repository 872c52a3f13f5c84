/*
 * Holds one weather observation, with readings in both unit systems, and builds a display summary
 * and an icon from its coded conditions. NaN marks a reading that is not available. getSummary
 * prefers present-weather conditions, then sky conditions, then plain clear or sunny text, and
 * caches the result. getIconResource matches keywords in that summary to pick a drawable, and uses
 * hourOfDay to choose the day or night variant.
 */
package com.velnovel.nauticalnav;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WxObservation{
    public Date observedAt;
    public String stationName = null;
    /**
     * Hours 19 through 5 count as night for both the summary and the icon; the default of 12
     * counts as day.
     */
    public int hourOfDay = 12;
    public double longitude = 0.0D, latitude = 0.0D;
    public double tempF = Double.NaN, tempC = Double.NaN;
    public double dewPointC = Double.NaN, dewPointF = Double.NaN;
    public double humidity = Double.NaN;
    public double windChillF = Double.NaN, windChillC = Double.NaN;
    public double heatIndexF = Double.NaN, heatIndexC = Double.NaN;
    public double visibilityMiles = Double.NaN;
    public double windDirection = Double.NaN, windSpeedMph = Double.NaN;
    public double windGustMph = Double.NaN;
    /**
     * Read by getSummary; either list may be empty.
     */
    public List<WxPhenomenon> conditions = new ArrayList<>();
    public List<WxSkyCondition> skyConditions = new ArrayList<>();
    /**
     * Stays null until getSummary first builds it.
     */
    private String summary = null;

    /**
     * Patterns are tested in order and the first match wins, so the order settles overlaps.
     * "Thunderstorm and Light Rain" gets the storm icon, "Freezing Rain" gets the ice icon before
     * the rain test is reached, and "Partly Cloudy" is caught before the general cloud test.
     * matches needs the whole string to match, which is why every alternative has .* on both
     * sides.
     */
    private int iconFor(String wxString){
        if(wxString != null && !wxString.isEmpty()){

            // Hour 18 is still day, while 19 and 5 are night.
            boolean isNight = (hourOfDay > 18 || hourOfDay < 6);

            if(wxString.matches("(?i).*thunderstorm.*|.*funnel.*")){
                return R.drawable.wx_storm;
            }else if(wxString.matches("(?i)(.*few clouds.*|.*partly cloudy.*)")){
                return isNight? R.drawable.wx_pcloudy_night : R.drawable.wx_pcloudy;
            }else if(wxString.matches("(?i).*wintry mix.*")){
                return R.drawable.wx_mix;
            }else if(wxString.matches("(?i)(.*snow.*|.*flurries.*|.*obscured.*|.*squall.*)")){
                return R.drawable.wx_snow;
            }else if(wxString.matches("(?i)(.*ice.*|.*freezing rain.*|.*freezing drizzle.*|.*hail.*)")){
                return R.drawable.wx_ice;
            }else if(wxString.matches("(?i)(.*rain.*|.*drizzle.*|.*shower.*)")){
                return R.drawable.wx_rain;
            }else if(wxString.matches("(?i)(.*cloud.*|.*overcast.*|.*fog.*|.*haze.*|.*mist.*|.*spray.*|.*smoke.*|" +
                    ".*dust.*|.*sand.*|.*volcanic.*)")){
                return R.drawable.wx_cloudy;
            }else if(wxString.matches("(?i)(.*clear.*|.*sunny.*)")){
                // Clear skies use wx_clear at night and wx_sun by day.
                return isNight? R.drawable.wx_clear: R.drawable.wx_sun;
            }
        }
        // Null, empty or unmatched text falls through to the no-weather icon.
        return R.drawable.wx_none;
    }

    /**
     * Heat index wins over wind chill. If both are NaN, the plain temperature is returned, which
     * may itself be NaN.
     */
    public double getFeelsLikeCelsius(){
        if(!Double.isNaN(heatIndexC))
            return heatIndexC;
        if(!Double.isNaN(windChillC))
            return windChillC;
        return tempC;
    }

    public double getFeelsLikeFahrenheit(){
        if(!Double.isNaN(heatIndexF))
            return heatIndexF;
        if(!Double.isNaN(windChillF))
            return windChillF;
        return tempF;
    }

    /**
     * Builds the summary first if it is not cached yet.
     */
    public int getIconResource(){
        return iconFor(getSummary());
    }

    /**
     * Built once and cached. Later changes to conditions, skyConditions or hourOfDay are not
     * reflected.
     */
    public String getSummary(){
        if(summary == null){

            boolean isNight = (hourOfDay > 18 || hourOfDay < 6);

            // A null (absent) code gives no text.
            if(conditions.size() > 0){
                // One builder collects every condition, separated by ", ".
                StringBuilder builder = new StringBuilder();
                int itemNum = 0;
                for(WxPhenomenon condition : conditions){
                    if(itemNum > 0){
                        builder.append(", ");
                    }

                    String item;
                    // Showers put the intensity first. For example, RA with intensity "-" gives
                    // "Light Rain Showers".
                    if("SH".equals(condition.descriptorCode)){
                        // Descriptor is at end
                        item = condition.getIntensity();
                        if(item != null)
                            builder.append(item);

                        item = condition.getPrecipitation();
                        if(item != null){
                            if(builder.length() > 0) builder.append(' ');
                            builder.append(item);
                        }

                        item = condition.getDescriptor();
                        if(item != null){
                            if(builder.length() > 0) builder.append(' ');
                            builder.append(item);
                        }
                    }
                    else if("TS".equals(condition.descriptorCode)){
                        // Descriptor is followed by "and"
                        item = condition.getDescriptor();
                        if(item != null){
                            if(builder.length() > 0) builder.append(' ');
                            builder.append(item);
                        }
                        // In a thunderstorm, intensity comes after "and": TS with "+" and RA gives
                        // "Thunderstorm and Heavy Rain", and with no intensity it gives
                        // "Thunderstorm and Rain".
                        item = condition.getIntensity();
                        if(item == null){
                            // No intensity: join the precipitation with "and"
                            item = condition.getPrecipitation();
                            if(item != null){
                                builder.append(" and ");
                                builder.append(item);
                            }
                        }
                        else{
                            builder.append(" and ");
                            builder.append(item);

                            item = condition.getPrecipitation();
                            if(item != null){
                                builder.append(' ');
                                builder.append(item);
                            }
                        }
                    }
                    else{
                        // For example, intensity "+" with SN gives "Heavy Snow".
                        item = condition.getIntensity();
                        if(item != null) builder.append(item);

                        item = condition.getDescriptor();
                        if(item != null){
                            if(builder.length() > 0) builder.append(' ');
                            builder.append(item);
                        }

                        item = condition.getPrecipitation();
                        if(item != null){
                            if(builder.length() > 0) builder.append(' ');
                            builder.append(item);
                        }

                    }

                    // Proximity, obscuration and other text follow in that order after all three
                    // layouts; SH with VC and nothing else gives "Showers in the vicinity".
                    item = condition.getProximity();
                    if(item != null){
                        if(builder.length() > 0) builder.append(' ');
                        builder.append(item);
                    }

                    item = condition.getObscuration();
                    if(item != null){
                        if(builder.length() > 0) builder.append(' ');
                        builder.append(item);
                    }

                    item = condition.getOther();
                    if(item != null){
                        if(builder.length() > 0) builder.append(' ');
                        builder.append(item);
                    }

                    itemNum++;
                }
                // Even conditions whose codes all decode to null give a non-null summary, possibly
                // empty, so it is not rebuilt.
                summary = builder.toString();
            }
            else if(skyConditions.size() > 0){
                WxSkyCondition primaryCondition = null;
                // The last sky condition with a coverage of at least 0 wins. If none qualifies,
                // the first one is used. Each condition's isNight is overwritten here.
                for(WxSkyCondition condition : skyConditions){
                    // use this observation's day/night state
                    condition.isNight = isNight;
                    if(condition.coverage >= 0){
                        primaryCondition = condition;
                    }
                }
                if(primaryCondition == null)
                    primaryCondition = skyConditions.get(0);
                summary = primaryCondition.getSkyCondition();
            }
            else{
                // With no conditions of either kind, the summary assumes clear skies.
                summary = isNight? "Clear" : "Sunny";
            }
        }
        return summary;
    }
}
