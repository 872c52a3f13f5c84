/*
 * Holds one shared static alert list, which is null until assigned.
 */
package com.velnovel.nauticalnav;

import java.util.Vector;

public final class WeatherAlerts
{
    public static Vector<WeatherAlert> alerts;
}
