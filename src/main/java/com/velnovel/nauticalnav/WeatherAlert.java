package com.velnovel.nauticalnav;

public class WeatherAlert
{
    public String alertId;
    public String areaDesc;
    public String startTime;
    public String endTime;
    public String event;
}
