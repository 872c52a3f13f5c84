/*
 * Application subclass with no members, so it keeps the default behavior.
 */
package com.velnovel.nauticalnav;

import android.app.Application;

public class SeaNavigationApp extends Application
{
}
