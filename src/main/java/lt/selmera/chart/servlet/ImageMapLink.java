/*
 * Builds the attribute text of an HTML image-map link for one chart entity: an href whose query
 * string is filled by entities from a clicked entity up to the linked one, plus optional alt and
 * target attributes. buildHTMLdef gathers the parameters and the alt text, then buildHref appends
 * the parameters to the fixed base URL.
 */
package lt.selmera.chart.servlet;

import java.util.Enumeration;
import java.util.Properties;

import lt.selmera.chart.AbstractChartObject;
import lt.selmera.chart.ChartEntity;

public class ImageMapLink  {
  private final ChartEntity entity;
  private final String url;
  private String targetFrame;
  private String description;

  public ImageMapLink(ChartEntity e, String url) {
    this.entity = e;
    this.url = url;
  }

  public void setTargetFrame(String target) {
    this.targetFrame = target;
  }

  public String getTargetFrame() {
    return this.targetFrame;
  }

  public void setDescription(String d) {
    this.description = d;
  }

  public String getDescription() {
    return this.description;
  }

  public String getURL() {
    return this.url;
  }

  public ChartEntity getEntity() {
    return this.entity;
  }

  /**
   * The description set on this link wins; otherwise the given entity's own description is used,
   * and a null result drops the alt attribute.
   */
  protected String getDescription(ChartEntity entity) {
    return description != null ? description : entity.getDescription();
  }

  /**
   * The first parameter starts with '?' unless the base URL already contains one, so "chart?id=1"
   * with {a=2} yields "chart?id=1&a=2"; keys follow the Properties enumeration order.
   */
  protected String buildHref(Properties params) {
    StringBuffer sbUrl = new StringBuffer();

    int separator = url.indexOf("?") >= 0 ? '&' 
                                           : '?';

    for (Enumeration e = params.keys(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      sbUrl.append(sbUrl.length() == 0 ? (char) separator
                                 : '&');
      sbUrl.append(key);
      sbUrl.append("=");
      sbUrl.append(params.getProperty(key));
    }

    return new StringBuffer().append(url).append(sbUrl.toString()).toString();
  }

  public String buildHTMLdef(ChartEntity cursor) {
    String altText = getDescription(cursor);
    Properties urlParams = new Properties();
    if (ChartImageBuilder.buildCount != 0) {
      AbstractChartObject.changeCount++;
    }

    // Walks parent links from the given entity, letting each add its parameters, and stops before
    // this link's entity, which adds nothing; if that entity is never met the walk runs to the
    // root.
    while(cursor != null && !this.entity.equals(cursor)) {
      cursor.fillEntitySheet(urlParams);
      cursor = cursor.getParentEntity();
    }

    return new StringBuffer().append("href=\"").append(buildHref(urlParams)).append("\"")
      .append(altText != null ? 
         new StringBuffer().append(" alt=\"").append(altText).append("\"").toString() 
                            : "")
      .append(targetFrame != null ?
        new StringBuffer().append(" target=\"").append(targetFrame).append("\"").toString()
                           : "")
      .toString();
  }
}
