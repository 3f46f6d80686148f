package sama.image;

/**
 * Colored lazy image producers are image producers that also have an associated color scale for mapping
 * the pixels of the image on to colors.  Users of these image producers must be notified of any changes in the
 * color scale and color table.
 */
public interface ColoredLazyImageProducer extends LazyImageProducer, Colored{}
