/*
 * Describable chart item with a parent entity that writes its properties into a Properties sheet;
 * HotSpotMap walks the parent links.
 */
package lt.selmera.chart;

import java.util.Properties;

public interface ChartEntity {

  public String getDescription();

  public String getShortDescription();

  public ChartEntity getParentEntity();

  public void fillEntitySheet(Properties properties);

}
