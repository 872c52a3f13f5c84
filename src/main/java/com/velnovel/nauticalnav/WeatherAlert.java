/*
 * Holds one alert's text fields; AlertListAdapter shows event and areaDesc.
 */
package com.velnovel.nauticalnav;

public class WeatherAlert
{
    public String bulletin;
    public String areaDesc;
    public String instruction;
    public String title;
    public String event;
}
