/*
 * Shows an image loaded from a URL relative to the document base. Its box size comes from the
 * given dimensions, or, when those are negative, from sizes reported later through imageUpdate.
 * Layout and the image callback share origWidth and origHeight under lock: layout may wait up to
 * two seconds for a size that imageUpdate fills in and signals. activeShow starts loading and
 * enables repaints, while activeHide stops all further updates. Clicks and hovers resolve a plain
 * link, a server-side map query or a client-side map area into resolvedLink and resolvedTarget.
 */
package ice.iblite;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;

class BoxImage extends Box implements ActiveBox, ImageObserver {
    /**
     * Guards the size fields and is the monitor that layout waits on and imageUpdate notifies.
     */
    private Object lock;
    private Image image;
    /**
     * Once set, imageUpdate ignores every later callback and paint draws the placeholder frame
     * instead of the image.
     */
    private volatile boolean stopped = false;
    /**
     * Repaints from imageUpdate happen only while this is set.
     */
    private volatile boolean shown = false;
    /**
     * Negative means not yet known; layout and imageUpdate fill it in.
     */
    private int origWidth = -1;
    private int origHeight = -1;
    private int offsetY;
    private int offsetX;
    /**
     * Row reached at the last throttled repaint during partial loading; starts at 0.
     */
    private int lastRepaintY;
    private int alignment = 0;
    private String resolvedLink;
    private String resolvedTarget;
    private boolean isMap = false;
    private boolean useMap = false;

    BoxImage(DocContainer docContainer, String imageSrc, int width, int height) {
        super(docContainer);
        this.lock = new Object();
        this.origWidth = width;
        this.origHeight = height;
        this.image = null;
        URL url;
        try {
            url = new URL(this.doc.getDocumentBase(), imageSrc);
        } catch (MalformedURLException ex) {
            // The image stays null, so paint draws a placeholder frame.
            return;
        }
        BrowserURLLoader loader = new BrowserURLLoader(url);
        this.image = loader.getImage();
        if (this.image != null) {
            docContainer.trackImage(this.image);
        }
    }

    @Override
    public void activeShow() {
        this.shown = true;
        if (this.image != null) {
            // Starts or continues loading, with this box as the observer that receives progress in
            // imageUpdate.
            this.doc.prepareImage(this.image, this);
        }
    }

    @Override
    public void activeHide() {
        this.shown = false;
        // Unlike activeInterrupt, hiding also stops the box, so later image callbacks are dropped.
        this.stopped = true;
    }

    @Override
    public void activeInterrupt() {
        this.shown = false;
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
        if (this.stopped) {
            return false;
        }
        if ((infoflags & (ERROR | ABORT)) != 0) {
            this.stopped = true;
            // Wakes a layout that is blocked waiting for a size that will not arrive.
            synchronized (this.lock) {
                this.lock.notify();
            }
        }
        // WIDTH or HEIGHT became known
        if ((infoflags & (WIDTH | HEIGHT)) != 0 && (this.origWidth < 0 || this.origHeight < 0)) {
            synchronized (this.lock) {
                if ((infoflags & WIDTH) != 0 && this.origWidth < 0) {
                    this.origWidth = w;
                }
                if ((infoflags & HEIGHT) != 0 && this.origHeight < 0) {
                    this.origHeight = h;
                }
                // The box is resized and the waiting layout woken only when both sizes are
                // positive; a single known dimension leaves layout waiting.
                if (this.origWidth > 0 && this.origHeight > 0) {
                    this.updateSize();
                    this.lock.notify();
                }
            }
        }
        // Repaint, throttled while loading partial rows
        if (this.shown && (infoflags & (SOMEBITS | FRAMEBITS | ALLBITS)) != 0) {
            if ((infoflags & SOMEBITS) == SOMEBITS) {
                // Repaints at most once per 20 new rows. With the last repaint at row 0, an update
                // at row 15 is skipped and one at row 20 repaints.
                if (y - this.lastRepaintY >= 20) {
                    this.lastRepaintY = y;
                    this.doc.repaintBox(this);
                }
            } else {
                // Complete frames or images repaint at once.
                this.doc.repaintBox(this);
            }
        }
        // Returning false tells the image producer this observer needs no further updates.
        if ((infoflags & (ALLBITS | ERROR | ABORT)) != 0) {
            return false;
        }
        return true;
    }

    @Override
    void layout(int r, boolean plain) {
        // The image may still report -1 while loading. Layout then blocks up to 2000 ms for
        // imageUpdate to notify, and falls back to the 32-pixel placeholder size if no size
        // arrives.
        if (this.image != null && !this.stopped && (this.origWidth < 0 || this.origHeight < 0)) {
            int w = this.image.getWidth(this);
            int h = this.image.getHeight(this);
            synchronized (this.lock) {
                if (this.origWidth < 0) {
                    this.origWidth = w;
                }
                if (this.origHeight < 0) {
                    this.origHeight = h;
                }
                if (this.origWidth < 0 || this.origHeight < 0) {
                    try {
                        this.lock.wait(2000L);
                    } catch (InterruptedException interruptedException) {
                    }
                }
            }
        }
        this.updateSize();
    }

    @Override
    void paint(Graphics g) {
        if (this.stopped || this.image == null) {
            g.setColor(this.color);
            // With a known size the sunken frame matches the image; otherwise a small square frame
            // is drawn one pixel in.
            if (this.origWidth >= 0 && this.origHeight >= 0) {
                g.draw3DRect(this.offsetX, this.offsetY, this.origWidth - 1, this.origHeight - 1, false);
            } else {
                g.draw3DRect(this.offsetX + 1, this.offsetY + 1, 30, 30, false);
            }
        } else if (this.backColor != null) {
            g.setColor(this.backColor);
            // Fills the whole box, offsets included, before drawing the image over it.
            g.fillRect(0, 0, this.width, this.height);
            g.drawImage(this.image, this.offsetX, this.offsetY, this.origWidth, this.origHeight, this);
        } else if (this.doc.getBackgroundImage() != null) {
            // Draws with no fill colour, leaving transparent pixels unpainted.
            g.drawImage(this.image, this.offsetX, this.offsetY, this.origWidth, this.origHeight, this);
        } else {
            // With no document background image, transparent pixels are filled with the document
            // background colour.
            g.drawImage(this.image, this.offsetX, this.offsetY, this.origWidth, this.origHeight, this.doc.getBackground(), this);
        }
    }

    @Override
    void setColor(Color color) {
        // White is darkened twice to a grey, and black is swapped for white, before storing.
        if (color.equals(Color.white)) {
            color = color.darker().darker();
        }
        if (color.equals(Color.black)) {
            color = Color.white;
        }
        super.setColor(color);
    }

    private void updateSize() {
        // Offsets pad both sides: a 100 by 50 image with offsets 2 and 3 gives a 104 by 56 box. An
        // unknown size uses 32 by 32.
        if (this.origWidth >= 0 && this.origHeight >= 0) {
            super.resize(this.origWidth + this.offsetX * 2, this.origHeight + this.offsetY * 2);
        } else {
            super.resize(32 + this.offsetX * 2, 32 + this.offsetY * 2);
        }
    }

    void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
        // A linked image shifts one more pixel. The link must already be set when this is called
        // for the shift to apply.
        if (this.link != null) {
            ++this.offsetX;
        }
    }

    void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        if (this.link != null) {
            ++this.offsetY;
        }
    }

    void setAlignment(int a) {
        this.alignment = a;
    }

    int getHeight2() {
        // Alignment 2 caps the reported height at 10 and alignment 1 halves it; other values
        // report the full height.
        if (this.alignment == 2 && this.height > 10) {
            return 10;
        }
        if (this.alignment == 1) {
            return this.height / 2;
        }
        return this.height;
    }

    void setLink(String href, String target) {
        this.resolvedLink = href;
        this.resolvedTarget = target;
        super.setLink(href, target);
    }

    void setIsMap(boolean isMap) {
        this.isMap = isMap;
    }

    void setUseMap(String useMap) {
        // The map name is stored as the link so mouseClicked can look it up; the target keeps the
        // current frame.
        this.useMap = true;
        this.setLink(useMap, this.linkTargetFrame);
    }

    boolean hasImageMap() {
        if (this.isMap || this.useMap) {
            return true;
        }
        return false;
    }

    @Override
    Box mouseClicked(int x, int y) {
        if (this.link != null) {
            if (this.useMap) {
                // A click outside every shape of the map, or with no map of that name, hits
                // nothing.
                ImageMap map = this.doc.findImageMap(this.link);
                if (map != null && map.findShape(x, y, this.width, this.height)) {
                    this.resolvedLink = map.getLink();
                    this.resolvedTarget = map.getTarget();
                } else {
                    return null;
                }
            } else if (this.isMap) {
                // Server-side map: a click at (12, 34) on link /map gives /map?12,34.
                this.resolvedLink = String.valueOf(this.link) + "?" + String.valueOf(x) + "," + String.valueOf(y);
                this.resolvedTarget = this.linkTargetFrame;
            }
            return this;
        }
        return null;
    }

    @Override
    Box mouseMoved(int x, int y) {
        // Hovering resolves the link the same way as a click, updating resolvedLink and
        // resolvedTarget.
        return this.mouseClicked(x, y);
    }

    String getLink() {
        // Returns the link resolved by the last click or hover, not the raw href.
        return this.resolvedLink;
    }

    String getLinkTargetFrame() {
        return this.resolvedTarget;
    }
}
