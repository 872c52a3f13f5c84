/*
 * Checks how a weather observation turns phenomenon and sky codes into a summary, an icon and a
 * feels-like temperature. Helpers fill plain objects field by field, so each case sets only the
 * codes and the hour it needs. The hour decides between day and night wording and icons.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WeatherRulesTest {

    /**
     * Obscuration and other codes are empty strings, so only the four given codes shape the text.
     */
    private static WxPhenomenon phenomenon(String descriptor, String intensity, String precipitation, String proximity) {
        WxPhenomenon p = new WxPhenomenon();
        p.descriptorCode = descriptor;
        p.intensityCode = intensity;
        p.precipitationCode = precipitation;
        p.proximityCode = proximity;
        p.obscurationCode = "";
        p.otherCode = "";
        return p;
    }

    private static WxObservation observation(int hour, WxPhenomenon... conditions) {
        WxObservation obs = new WxObservation();
        obs.hourOfDay = hour;
        for (WxPhenomenon c : conditions) obs.conditions.add(c);
        return obs;
    }

    private static WxSkyCondition sky(String code, int coverage) {
        WxSkyCondition condition = new WxSkyCondition();
        condition.skyCode = code;
        condition.coverage = coverage;
        return condition;
    }

    @Test
    public void summariesOrderShowersThunderstormsAndOtherPhenomena() {
        // The words come out as intensity, precipitation, descriptor, proximity: SH, -, RA and VC
        // read Light Rain Showers in the vicinity.
        WxObservation showers = observation(12, phenomenon("SH", "-", "RA", "VC"));
        assertEquals("Light Rain Showers in the vicinity", showers.getSummary());
        assertEquals(R.drawable.wx_rain, showers.getIconResource());

        // A thunderstorm descriptor comes before the precipitation, joined by "and", whereas
        // showers follow it.
        WxObservation storm = observation(12, phenomenon("TS", "", "RA", ""));
        assertEquals("Thunderstorm and Rain", storm.getSummary());
        assertEquals(R.drawable.wx_storm, storm.getIconResource());

        // Two phenomena are joined with a comma in the order added, each keeping its own intensity
        // and descriptor; the icon is snow even though the second one is freezing.
        WxObservation two = observation(12, phenomenon("", "+", "SN", ""), phenomenon("FZ", "-", "DZ", ""));
        assertEquals("Heavy Snow, Light Freezing Drizzle", two.getSummary());
        assertEquals(R.drawable.wx_snow, two.getIconResource());
        // Freezing rain takes the ice icon rather than rain, and BR with no intensity takes the
        // cloudy one.
        assertEquals(R.drawable.wx_ice, observation(12, phenomenon("FZ", "", "RA", "")).getIconResource());
        assertEquals(R.drawable.wx_cloudy, observation(12, phenomenon("", "", "BR", "")).getIconResource());

        // A null descriptor and a null other code behave as empty ones.
        WxPhenomenon absentCodes = phenomenon(null, "-", "RA", "");
        absentCodes.otherCode = null;
        assertEquals("Light Rain", observation(12, absentCodes).getSummary());
    }

    @Test
    public void skyConditionsAndTheClearDefaultFollowDayAndNight() {
        // There are no phenomena, so the sky layers decide; hour 22 picks the night icon.
        WxObservation night = observation(22);
        night.skyConditions.add(sky("FEW", -1));
        night.skyConditions.add(sky("SCT", 2000));
        night.skyConditions.add(sky("BKN", -1));
        assertEquals("Partly Cloudy", night.getSummary());
        assertEquals(R.drawable.wx_pcloudy_night, night.getIconResource());

        WxObservation noCoverage = observation(12);
        // A coverage of -1 still gives the layer's wording.
        noCoverage.skyConditions.add(sky("OVC", -1));
        assertEquals("Overcast", noCoverage.getSummary());

        // With no phenomena and no sky layers the default is clear: hours 6 and 18 count as day
        // (Sunny, sun icon) and hour 5 as night.
        assertEquals("Sunny", observation(6).getSummary());
        assertEquals(R.drawable.wx_sun, observation(18).getIconResource());
        assertEquals(R.drawable.wx_clear, observation(5).getIconResource());

        WxSkyCondition clear = sky("CLR", 0);
        clear.isNight = true;
        assertEquals("Clear", clear.getSkyCondition());
        clear.isNight = false;
        assertEquals("Clear", clear.getSkyCondition());
        assertNull(sky("XYZ", 0).getSkyCondition());
        // A phenomenon whose codes are all empty gives the none icon, not the clear default.
        assertEquals(R.drawable.wx_none, observation(12, phenomenon("", "", "", "")).getIconResource());
    }

    @Test
    public void phenomenonCodesDecodeAndFeelsLikePrefersHeatIndexThenWindChill() {
        // An empty proximity gives null, not an empty string.
        WxPhenomenon p = phenomenon("BL", "+", "SA", "");
        assertEquals("Blowing", p.getDescriptor());
        assertEquals("Heavy", p.getIntensity());
        assertEquals("Sand", p.getPrecipitation());
        assertNull(p.getProximity());

        // Wind chill 44 is used until heat index 55 is set, which then wins; Celsius gives the
        // plain tempC of 10, not 55 °F converted (about 12.8).
        WxObservation obs = new WxObservation();
        obs.tempF = 50;
        obs.windChillF = 44;
        assertEquals(44, obs.getFeelsLikeFahrenheit(), 0);
        obs.heatIndexF = 55;
        assertEquals(55, obs.getFeelsLikeFahrenheit(), 0);
        obs.tempC = 10;
        assertEquals(10, obs.getFeelsLikeCelsius(), 0);
    }
}
