/*
 * Top-level chart view and entity: exposes its projector, accepts plugins, builds legend entries,
 * holds a locale, and carries a draft mode that drawing code such as Grid reads to turn
 * antialiasing off.
 */
package lt.selmera.chart;

import java.util.Locale;

import lt.selmera.chart.legend.Legend;

public interface Chart extends View, ChartEntity {

  public Projector projector();

  public void addPlugin(ChartPlugin plugin);

  public void removePlugin(ChartPlugin plugin);

  public void setDraftMode(boolean draftMode);

  public boolean isDraftMode();

  public Legend.Entry[] createLegendEntries();

  void setLocale(Locale locale);

  Locale getLocale();
}
