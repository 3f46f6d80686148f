/*
 * Sets up a ListComponent with shaded colours, a list font and expander icons. All three
 * constructors call initialise. The icons come from one static loader shared by every instance, so
 * the images are fetched once the loader reports that loading is complete.
 */
package sama.gui;

import java.awt.Font;
import java.awt.Image;

import sama.image.ImageResourceLoader;

/**
* A ListComponent using the shaded colours and the shared expander icons.
*/
public class ShadedListComponent extends ListComponent
{
  /**
   * Order matters: loadImages reads index 0 as expanded, 1 as collapsed and 2 as moving.
   */
  private static final String[] imageResourceNames = new String[] {
      "/resources/sama/images/expanded.gif",
      "/resources/sama/images/collapsed.gif",
      "/resources/sama/images/moving.gif",
  };

  private static Image expanderCollapsedImage;
  private static Image expanderExpandedImage;
  private static Image expanderMovingImage;
  private static ImageResourceLoader imageLoader =
              new ImageResourceLoader(imageResourceNames);

  public ShadedListComponent()
  {
      initialise();
  }

  public ShadedListComponent
    ( int width
    , int height
    )
  {
    super
    ( width
    , height
    );
    initialise();
  }

  public ShadedListComponent
    ( int left
    , int top
    , int width
    , int height
    )
  {
    super
    ( left
    , top
    , width
    , height
    );
    initialise();
  }

  private void initialise()
  {
    loadImages();
    setShadeAllItems(true);
    setShadedItemColor(Shaded.getBackground());
    setBackground(Shaded.getBackground());
    setShadedControlColor(Shaded.getBriteBackground());
    _itemTextColor = Shaded.getTextColor();
    _itemDisabledTextColor = Shaded.getDisabledTextColor();
    _itemTextSelectionColor = Shaded.getTextSelectionColor();
    _itemTextSelectionBackground = Shaded.getTextSelectionBackground();
    // Font.getFont reads the font from the system property default.font.list and falls back to
    // plain SansSerif at size 10.
    setFont(Font.getFont("default.font.list", new Font("SansSerif", Font.PLAIN, 10)));
    setExpanderIcons
    ( expanderCollapsedImage
    , expanderExpandedImage
    , expanderMovingImage
    );
    setExpanderAnimation(true);
    setIndentedExpanders(false);
  }
  
  // The loader is kept until all images have completed loading.
  private void loadImages()
  {
    // Once the loader has been dropped, instances reuse the images stored by the last fetch.
    if(imageLoader == null) return;
    // Completion is checked before the images are fetched, so the loader is dropped only when the
    // fetched images were already complete; until then, each new instance fetches them again.
    boolean loaded = imageLoader.isComplete();
    expanderExpandedImage = imageLoader.getImage(0);
    expanderCollapsedImage = imageLoader.getImage(1);
    expanderMovingImage = imageLoader.getImage(2);
    if(loaded) imageLoader = null;
  }
}
