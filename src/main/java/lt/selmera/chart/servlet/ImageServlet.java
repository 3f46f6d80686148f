package lt.selmera.chart.servlet;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lt.selmera.image.png.PNGEncoder;

/**
 * Base class for any servlet that serves an image.
 */
public abstract class ImageServlet extends HttpServlet {

  /**
   * Creates an image using the servlet request.
   *
   * @param request the request parameters
   *
   * @return created Image
   *
   * @exception ServletException 
   */
  protected abstract Image createImage(HttpServletRequest request) throws ServletException;

  /**
   * Final, so subclasses only supply createImage. A null image is answered with 204 No Content and
   * no body. Otherwise the image is written as PNG and the response stream is closed.
   */
  public final void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException,
           IOException {
    Image chartImage = createImage(request);
    if (chartImage == null) {
      response.sendError(HttpServletResponse.SC_NO_CONTENT);
      return;
    }

    response.setContentType("image/png");
    OutputStream output = response.getOutputStream();
    try {
      PNGEncoder p = new PNGEncoder();
      p.encode(chartImage, output);
    } catch (InterruptedException iEx) {
      Thread.currentThread().interrupt();
      throw new ServletException(iEx);
    }
    output.close();
  }

}
