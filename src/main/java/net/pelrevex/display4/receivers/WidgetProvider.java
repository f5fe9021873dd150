package net.pelrevex.display4.receivers;

import android.appwidget.AppWidgetProvider;

/**
 * Empty implementation
 *
 */
public class WidgetProvider extends AppWidgetProvider
{
}
