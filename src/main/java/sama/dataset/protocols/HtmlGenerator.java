package sama.dataset.protocols;

import sama.util.HtmlPage;

/**
 * Generic interface for classes that can generate HTML content for
 * specifications.
 *
 */

public interface HtmlGenerator {

  /**
   * Generate the html content for the supplied specification.
   * @param specification The specification for which to create the
   * HTML content
   * @param htmlPage an HtmlPage to which the content should be added
   * @return the specification
   */
  public String generateHtml(String specification, HtmlPage htmlPage);

}
