/*
 * Builds a Swing viewer for the image data sets of a PDS product file. The panel places an
 * ImageScrollPane in a grid, surrounded by corner latitude/longitude and pixel labels, a color
 * bar, a compass with a 180-degree rotate toggle, an overview, a zoom combo box and an overlay
 * color selector. The viewer's state lives in the nested Model. Model listens to the selector
 * combo-box and button models, and when the main or overlay data set changes it hands a
 * LoadDatasetAgent or LoadOverlayDatasetAgent to imageScrollPaneModel.runImageProcessing. Each
 * agent's finished() passes its results back to Model.updateData or Model.updateOverlayData. Those
 * methods refill the quantity lists, the color bar and the overview image, install the image
 * producer, and fire ActionEvents to registered listeners.
 */
package pds.gui.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.NoSuchElementException;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.dataset.ImageDataSet;
import sama.dataset.ImageTiePointDataSet;
import sama.dataset.geo.GeoLocation;
import sama.dataset.gui.swing.ImageScrollPane;
import sama.gui.Awt;
import sama.gui.GridBagger;
import sama.gui.LightweightLabel;
import sama.gui.glyph.GlyphLine;
import sama.gui.glyph.StyledText;
import sama.gui.plot.ImageGraphCanvas;
import sama.gui.plot.Plot;
import sama.gui.swing.ColorBarPanel;
import sama.gui.swing.ImageScrollPaneModel;
import sama.gui.swing.LazySwingWorker;
import sama.gui.swing.PrintManager;
import sama.gui.swing.ViewManager;
import sama.image.Colored;
import sama.image.ColoredLazyImageProducer;
import sama.image.ImageData;
import sama.image.ImageResourceLoader;
import sama.image.MultiplexedImageProducer;
import sama.image.SamplingImageProducer;
import sama.util.Debug;

/**
 * A panel that implements a viewer for Image data sets.  This class
 * assembles the UI for the data set selector, the image scroller,
 * the color bar, the compass and the overview.
 */
public class ImageViewPanel
        extends JPanel {

    /**
     * Shared state taken from the view's model. The panel only reads its dsm,
     * imageScrollPaneModel, zoomModel, cbm and rotateModel, so every user change reaches the
     * Model's listeners rather than being handled here.
     */
    final Model model;

    /**
     * Built on model.imageScrollPaneModel. Its viewable area drives updateLabels on every viewport
     * change, and createImageGraphCanvas reads it when printing.
     */
    private final ImageScrollPane imageScroller;
    /**
     * The four lat/lon labels are written only by updateLabels, and only when tie points exist.
     * Until then they keep the sample text they were created with.
     */
    LightweightLabel topLatLonLabel;
    LightweightLabel leftLatLonLabel;
    LightweightLabel bottomLatLonLabel;
    LightweightLabel rightLatLonLabel;
    /**
     * Pixel-coordinate labels for the visible top-left and bottom-right corners. updateLabels
     * rewrites them on every viewport change, with or without tie points.
     */
    LightweightLabel topLeftPixelLabel;
    LightweightLabel bottomRightPixelLabel;
    LightweightLabel titleLabel;

    /**
     * Bound to model.zoomModel. Picking an entry changes the shared combo model, and the Model's
     * zoom listener turns the chosen index into a scale on imageScrollPaneModel.
     */
    JComboBox scaleChoice;

    ColorBarPanel cb;
    /**
     * Turned by updateLabels from the bearing between the interpolated top-left and bottom-left
     * geolocations.
     */
    Compass compass;

    // Icons for the busy indicator and the rotate control.
    private static final ImageIcon busyIcon = new ImageIcon(
            ImageResourceLoader.getImage("/resources/icons/workingBarAnim.gif")
    );
    /**
     * The busy listener in createImagePanel swaps busyIcon and notBusyIcon on one JLabel. These
     * icons are static, so they are loaded once per class and shared by every panel.
     */
    private static final ImageIcon notBusyIcon = new ImageIcon(
            ImageResourceLoader.getImage("/resources/icons/workingBarBlank.gif")
    );
    /**
     * iconSatUp is the enabled icon and iconSatDown the disabled icon of the same label, so
     * flipping that label's enabled state with the rotate toggle switches the picture.
     */
    private static final ImageIcon iconSatUp = new ImageIcon(
            ImageResourceLoader.getImage("/resources/enviview/icons/SatUp.gif")
    );
    private static final ImageIcon iconSatDown = new ImageIcon(
            ImageResourceLoader.getImage("/resources/enviview/icons/SatDown.gif")
    );
    private static final ImageIcon iconRot180 = new ImageIcon(
            ImageResourceLoader.getImage("/resources/enviview/icons/Rot180.gif")
    );


    private static final boolean DEBUG = false;
    /**
     * Tile edge passed to every new MultiplexedImageProducer created in
     * LoadDatasetAgent.construct.
     */
    public static final int TILE_SIZE = 256;

    /**
     * Filled lazily by the inline "== null ? ... = classForName(...)" expressions on first use,
     * then reused by the panel and the Model. A failed lookup surfaces as NoClassDefFoundError.
     */
    static Class imageDataSetClass;
    static Class actionListenerClass;

    /**
     * Create a new ImageViewPanel for the specified view, whose
     * model must be an ImageViewPanel.Model.
     */
    public ImageViewPanel(ViewManager.View v) {
        // The cast throws ClassCastException if the view carries another model type. imageScroller
        // must exist before createImagePanel runs, because that method adds it to the grid and
        // wires listeners to it.
        super(new BorderLayout());
        model = (Model) v.getModel();
        DataSetSelector prs = new DataSetSelector(model.dsm);
        imageScroller = new ImageScrollPane(
                model.imageScrollPaneModel
        );
        add(prs, BorderLayout.NORTH);
        add(createImagePanel(model), BorderLayout.CENTER);
    }

    /**
     * The ImageViewPanel can handle PdsProductFiles that contain one
     * of the following objects in their mdsDsd array:
     * <ul>
     * <li> a type that can be assigned to an ImageDataSet
     * </ul>
     */
    public static boolean isViewable(PdsDocument document) {
        // Scans the mdsDsd array in order and returns true at the first entry whose data set class
        // can be assigned to ImageDataSet. An empty array returns false. An entry whose
        // getDataSetClass throws NoSuchElementException is logged and skipped, and the scan
        // continues with the next entry.
        PdsProductFile prod = document.getPdsProductFile();
        for (int i = 0; i < prod.mdsDsd.length; i++) {
            try {
                if ((imageDataSetClass == null ? imageDataSetClass = classForName("sama.dataset.ImageDataSet") : imageDataSetClass).isAssignableFrom(prod.mdsDsd[i].getDataSetClass())) {
                    return true;
                }
            } catch (NoSuchElementException e) {
                Debug.printStackTrace(e);
            }
        }
        return false;
    }

    /**
     * Prints the image of this view to the specified PrintJob.
     */
    public void printImageView(PrintJob job) {
        // The canvas is a fresh object carrying its own color scale, corner texts and annotations.
        // Its image is flushed after printing so the pixel data is not held until garbage
        // collection.
        ImageGraphCanvas graphView = createImageGraphCanvas();
        PrintManager.printComponent(job, graphView);
        graphView.getImage().flush();
    }


    //-------------
    // PRIVATE
    //-------------

    /**
     * Create and return JPanel containing the whole image view.
     */
    private Container createImagePanel(Model theModel) {

        // Set the font for each UI component
        GridBagLayout gbl = new GridBagLayout();
        // One GridBagLayout panel holds everything. The scroller fills a 4x4 block starting at
        // cell (1,1), the corner labels sit around that block, the compass and color bar are
        // stacked in column 0, the overview sits in column 5, and the file and data set titles
        // span the two bottom rows.
        GridBagger gb = new GridBagger();
        JPanel jp = new JPanel(gbl);
        Font labelFont = Awt.getDialogAnnotationFont();
        jp.setFont(Awt.getDialogFont());

        // Upper left lat/lon and pixel labels
        leftLatLonLabel = new LightweightLabel("+000.000 E");
        // All six corner labels get the same 15-column minimum and the font from
        // Awt.getDialogAnnotationFont, so they line up at equal widths around the scroller.
        leftLatLonLabel.setMinColumns(15);
        leftLatLonLabel.setFont(labelFont);
        topLatLonLabel = new LightweightLabel("+00.000 N");
        topLatLonLabel.setMinColumns(15);
        topLatLonLabel.setFont(labelFont);
        topLatLonLabel.setAlignment(LightweightLabel.RIGHT);
        topLeftPixelLabel = new LightweightLabel("(0,0)");
        topLeftPixelLabel.setMinColumns(15);
        topLeftPixelLabel.setFont(labelFont);
        topLeftPixelLabel.setAlignment(LightweightLabel.RIGHT);

        // Bottom right lat/lon and pixel labels
        bottomLatLonLabel =
                new LightweightLabel("+00.000 N");
        bottomLatLonLabel.setMinColumns(15);
        bottomLatLonLabel.setFont(labelFont);
        rightLatLonLabel =
                new LightweightLabel("+000.000 E");
        rightLatLonLabel.setMinColumns(15);
        rightLatLonLabel.setFont(labelFont);
        rightLatLonLabel.setAlignment(LightweightLabel.RIGHT);
        bottomRightPixelLabel = new LightweightLabel("(0,0)");
        bottomRightPixelLabel.setMinColumns(15);
        bottomRightPixelLabel.setFont(labelFont);

        gb.addTo(jp, 1, 0, GridBagConstraints.SOUTHWEST, leftLatLonLabel);
        GridBagger.setInsets(jp, 0, 4, 0, 0, leftLatLonLabel);
        gb.addTo(jp, 4, 5, GridBagConstraints.NORTHEAST, rightLatLonLabel);
        GridBagger.setInsets(jp, 0, 0, 0, 4, rightLatLonLabel);
        gb.addTo(jp, 0, 1, GridBagConstraints.NORTHEAST, topLatLonLabel);
        gb.addTo(jp, 0, 0, GridBagConstraints.SOUTHEAST, topLeftPixelLabel);
        gb.addTo(jp, 5, 4, GridBagConstraints.SOUTHWEST, bottomLatLonLabel);
        gb.addTo(jp, 5, 5, GridBagConstraints.NORTHWEST, bottomRightPixelLabel);

        // The file title is set once from the product. titleLabel below starts as a bare prefix,
        // and updateLabels completes it with the current data set description.
        LightweightLabel label = new LightweightLabel(model.product.getFileTitle());
        label.setFont(labelFont);
        gb.addWestTo(jp, 0, 6, 7, 1, label);
        GridBagger.setInsets(jp, 4, 0, 0, 0, label);
        titleLabel = new LightweightLabel("Data Set : ");
        titleLabel.setFont(labelFont);
        gb.addWestTo(jp, 0, 7, 7, 1, titleLabel);

        // JComboBox must not grab the focus or else key shortcuts
        // in its associated InputMaps may not work.
        scaleChoice = new JComboBox(model.zoomModel) {
            public boolean isFocusTraversable() {
                return false;
            }
        };
        gb.addTo(jp, 4, 0, GridBagConstraints.SOUTHEAST, scaleChoice);
        GridBagger.setInsets(jp, 0, 0, 4, 0, scaleChoice);
        // Color selector for adding to overlay images.
        OverlayColorSelector osc =
                new OverlayColorSelector(model.dsm);
        // Shares model.dsm with the DataSetSelector at the top, so its radio buttons and the
        // Overlay check box act on the same overlay color and button models.
        gb.addTo(jp, 3, 0, GridBagConstraints.CENTER, osc);

        // Create a color bar component and display it.
        cb = new ColorBarPanel(model.cbm);
        // Built on model.cbm, which Model.updateData and Model.updateQuantity refill with the
        // quantity's colored source, formatter, title and units. createImageGraphCanvas copies its
        // color scale when printing.
        cb.setBorder(new BevelBorder(BevelBorder.LOWERED));
        gb.addFillTo(jp, 0, 3, 1, 1, cb);
        GridBagger.setWeights(jp, 0.0, 1.0, cb);

        // Given a lowered bevel border and an extra panel on its east side for the satellite icon
        // and the rotate toggle.
        compass = new Compass();
        JPanel compassPanel = new JPanel(new BorderLayout());
        compassPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        compassPanel.add(compass, BorderLayout.CENTER);
        gb.addFillTo(jp, 0, 2, compassPanel);
        GridBagger.setInsets(jp, 0, 0, 4, 0, compassPanel);

        // YUK!  Messy bit of code to add a 180 rotate button
        // and satellite icon pair to the compass panel.
        JToggleButton jtg = new JToggleButton(iconRot180);
        // The label only shows orientation. Its enabled state mirrors the inverse of the toggle's
        // selection, so the up-satellite shows when not rotated and the down-satellite when
        // rotated.
        JLabel jic = new JLabel(iconSatUp);
        // Using the shared rotateModel means pressing the button also reaches the Model's item
        // listener, which calls updateRotated on the scroll pane model.
        jtg.setModel(model.rotateModel);
        jtg.setMargin(new Insets(2, 2, 2, 2));
        jic.setDisabledIcon(iconSatDown);
        // Syncs the icon with the rotate state that already holds, for example after
        // Model.updateData has rotated a south-up first data set. The listener below only reacts
        // to later changes.
        jic.setEnabled(!jtg.getModel().isSelected());
        JPanel pRot = new JPanel(new GridBagLayout());
        compassPanel.add(pRot, BorderLayout.EAST);
        gb.addCenterTo(pRot, 0, 0, jic);
        gb.addCenterTo(pRot, 0, 1, jtg);
        // Re-reads the toggle state on every item event so the icon follows both clicks and
        // programmatic setRotated calls.
        model.rotateModel.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ev) {
                jic.setEnabled(!jtg.getModel().isSelected());
            }
        });

        // Put a bordered panel around the scroller,
        // then add this to the main panel jp.
        JPanel iScrollPanePanel = new JPanel(new BorderLayout());
        iScrollPanePanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        // This will trigger lazy JViewport creation.
        imageScroller.getViewport();

        // Weighted 4.0 against the color bar's 0.0, so spare width goes mostly to the image.
        iScrollPanePanel.add(imageScroller, BorderLayout.CENTER);
        gb.addFillTo(jp, 1, 1, 4, 4, iScrollPanePanel);
        GridBagger.setWeights(jp, 4.0, 1.0, iScrollPanePanel);
        GridBagger.setInsets(jp, 0, 4, 0, 4, iScrollPanePanel);
        // Whenever the viewport is scrolled, update the
        // row and column label.
        imageScroller.addChangeListenerToComponent(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Rectangle viewableArea = imageScroller.getViewableArea();
                updateLabels(model, viewableArea);
            }
        });

        // Add the working/busy icon.
        final JLabel wl = new JLabel(model.imageScrollPaneModel.isBusy() ?
                busyIcon : notBusyIcon);
        // Starts from the current busy state so a load already running when the panel is built
        // still shows the animation.
        gb.addEastTo(jp, 4, 7, 2, 1, wl);

        // Watch the status of running LazySwingWorkers
        // to animate the busy bar.
        model.imageScrollPaneModel.addBusyChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                // Compared by identity with the model's BUSY_EVENT instance. Any other change
                // event, including the end of work, shows the blank bar.
                if (evt == model.imageScrollPaneModel.BUSY_EVENT) {
                    wl.setIcon(busyIcon);
                } else {
                    wl.setIcon(notBusyIcon);
                }
            }
        });

        // The overview spans rows 1 to 3 of column 5 and gets both the model and the scroller, so
        // it can show the overview image and follow the scroller.
        gb.addTo(jp, 5, 1, 1, 3, GridBagConstraints.EAST,
                GridBagConstraints.BOTH,
                new ImageOverView(model, imageScroller)
        );

        // Use shortcuts to control image motion.
        imageScroller.getViewport().requestFocus();
        return jp;
    }

    /**
     * Update the cardinal point lat/lon and pixel labels.
     */
    private void updateLabels(final Model model, final Rectangle viewableArea) {

        // Make sure the viewport has been initialized.
        if (model == null || model.ids == null || viewableArea == null) {
            return;
        }

        //Determine the pixel coordinates of the four corners.
        //The bottom right corner gets a special coordiante offset
        //so that it does not spill over into a different image tile.
        Point topLeft = model.ids.getCoordinate(
                new Point(viewableArea.x,
                        viewableArea.y)
        );
        // topLeft is mapped through ids.getCoordinate immediately, while bottomRight and
        // bottomLeft stay in view coordinates until they are nudged by one pixel below. For
        // example, with area x=0, y=0, width=512, height=256 unrotated, bottomRight goes from
        // (512,256) to (511,255) and bottomLeft to (0,255) before mapping. Rotated, they become
        // (513,257) and (0,257).
        Point bottomRight = new Point(
                viewableArea.x + viewableArea.width,
                viewableArea.y + viewableArea.height
        );
        Point bottomLeft = new Point(
                viewableArea.x,
                viewableArea.y + viewableArea.height
        );

        // The nudge direction depends on the 180-degree rotation: it is subtracted when unrotated
        // and added when rotated, and both corners are then mapped the same way.
        boolean rotated = model.imageScrollPaneModel.isRotated180();

        // Apply a fix so the corner pixel cooridinates update
        // correctly during resizes and always reflect the
        // coordinates of the pixels _within_ the viewport
        // (not within a negative height and width box outside the
        // visible area).
        if (rotated) {
            bottomRight.x++;
            bottomRight.y++;
            bottomLeft.y++;
            bottomRight = model.ids.getCoordinate(bottomRight);
            bottomLeft = model.ids.getCoordinate(bottomLeft);
        } else {
            bottomRight.x--;
            bottomRight.y--;
            bottomLeft.y--;
            bottomRight = model.ids.getCoordinate(bottomRight);
            bottomLeft = model.ids.getCoordinate(bottomLeft);
        }

        // Rewritten on every viewport change, so a newly loaded data set's description appears
        // with the first scroll event after loading.
        titleLabel.setText("Data Set : " + model.ids.getDescription());

        // Without tie points, the lat/lon labels and the compass keep whatever they showed before.
        // Only the pixel labels below are refreshed.
        if (model.tp != null) {
            // Interpolate from 4 corners to current viewport
            ImageTiePointDataSet.Location topLeftLoc = model.tp.interpolatedLocation(
                    topLeft
            );
            ImageTiePointDataSet.Location bottomRightLoc = model.tp.interpolatedLocation(
                    bottomRight
            );
            // yToString feeds the labels created with "+00.000 N" and xToString feeds those
            // created with "+000.000 E". The top-left location fills the top and left labels, and
            // the bottom-right location fills the bottom and right labels.
            topLatLonLabel.setText(topLeftLoc.yToString());
            leftLatLonLabel.setText(topLeftLoc.xToString());
            bottomLatLonLabel.setText(bottomRightLoc.yToString());
            rightLatLonLabel.setText(bottomRightLoc.xToString());

            // Rotate compass by angle between top left and bottom left
            ImageTiePointDataSet.Location bottomLeftLoc = model.tp.interpolatedLocation(
                    bottomLeft
            );
            // The compass direction is 180 minus the bearing from the top-left to the bottom-left
            // point. For a north-up image the bearing down the left edge is 180, which gives
            // direction 0. Non-geographic locations leave the compass untouched.
            if (topLeftLoc instanceof GeoLocation) {
                compass.setDirection(
                        180 - GeoLocation.getBearing(
                                (GeoLocation) topLeftLoc,
                                (GeoLocation) bottomLeftLoc
                        )
                );
            }
        }

        // The text is built as "(x,y)" from the mapped image coordinates. For example, topLeft
        // (0,128) shows "(0,128)".
        topLeftPixelLabel.setText(
                new StringBuffer()
                        .append('(')
                        .append(Integer.toString(topLeft.x))
                        .append(',')
                        .append(Integer.toString(topLeft.y))
                        .append(')')
                        .toString()
        );
        bottomRightPixelLabel.setText(
                new StringBuffer()
                        .append('(')
                        .append(Integer.toString(bottomRight.x))
                        .append(',')
                        .append(Integer.toString(bottomRight.y))
                        .append(')')
                        .toString()
        );
    }


    /**
     * Create an ImageGraphCanvas containing the image held in
     * this view.
     */
    private ImageGraphCanvas createImageGraphCanvas() {
        // The canvas comes from the scroll pane model and then receives the color bar's scale,
        // plus corner texts and annotations computed the same way as the on-screen labels.
        ImageGraphCanvas graphView = imageScroller.getImageScrollPaneModel().createImageGraphCanvas();
        if (cb != null) {
            graphView.setColorScale(cb.getModel().getColorScale());
        }

        Rectangle viewableArea = imageScroller.getViewableArea();

        //Determine the pixel coordinates of the four corners.
        Point topLeft = model.ids.getCoordinate(
                new Point(viewableArea.x,
                        viewableArea.y)
        );
        // Same one-pixel nudge as in updateLabels, with a fourth corner added. topRight moves only
        // in x, because its y is already the top row of the viewport.
        Point topRight = new Point(
                viewableArea.x + viewableArea.width,
                viewableArea.y
        );
        Point bottomRight = new Point(
                viewableArea.x + viewableArea.width,
                viewableArea.y + viewableArea.height
        );
        Point bottomLeft = new Point(
                viewableArea.x,
                viewableArea.y + viewableArea.height
        );

        boolean rotated = model.imageScrollPaneModel.isRotated180();

        // Apply the fix so the corner pixel cooridinates reflect
        // the coordinates of the pixels _within_ the viewport
        // (not within a negative height and width box outside the
        // visible area).
        if (rotated) {
            topRight.x++;
            bottomRight.x++;
            bottomRight.y++;
            bottomLeft.y++;
            topRight = model.ids.getCoordinate(topRight);
            bottomRight = model.ids.getCoordinate(bottomRight);
            bottomLeft = model.ids.getCoordinate(bottomLeft);
        } else {
            topRight.x--;
            bottomRight.x--;
            bottomRight.y--;
            bottomLeft.y--;
            topRight = model.ids.getCoordinate(topRight);
            bottomRight = model.ids.getCoordinate(bottomRight);
            bottomLeft = model.ids.getCoordinate(bottomLeft);
        }

        // Each corner gets its pixel text and, when tie points exist, its lat/lon text. Positions
        // come from setCornerText.
        setCornerText(graphView, topLeft, ImageGraphCanvas.TOP_LEFT_CORNER, model.tp);
        setCornerText(graphView, topRight, ImageGraphCanvas.TOP_RIGHT_CORNER, model.tp);
        setCornerText(graphView, bottomLeft, ImageGraphCanvas.BOTTOM_LEFT_CORNER, model.tp);
        setCornerText(graphView, bottomRight, ImageGraphCanvas.BOTTOM_RIGHT_CORNER, model.tp);

        if (model.tp != null) {
            // Rotate compass by angle between top left and bottom left
            ImageTiePointDataSet.Location topLeftLoc = model.tp.interpolatedLocation(
                    topLeft
            );
            ImageTiePointDataSet.Location bottomLeftLoc = model.tp.interpolatedLocation(
                    bottomLeft
            );
            if (topLeftLoc instanceof GeoLocation) {
                // The offset is 180 plus the bearing, unlike the on-screen compass, which uses 180
                // minus it. For a north-up image with bearing 180 this gives 360.
                graphView.setDirOffset(
                        180F + (float) GeoLocation.getBearing(
                                (GeoLocation) topLeftLoc,
                                (GeoLocation) bottomLeftLoc
                        )
                );
            }
            // Compass labels are set only when tie points exist, even if the locations are not
            // geographic.
            graphView.setCompassNames("E", "N");
        }

        // The acquisition line, with a bold prefix, is added only when the data set reports a
        // time. The file title and data set name lines follow in every case.
        String acqStr = model.ids.getAcquisitionTimeString();
        if (acqStr != null) {
            GlyphLine acquisition = new GlyphLine();
            acquisition.appendText(new StyledText("Acquired : ", Plot.getAnnotationBoldFont()));
            acquisition.appendText(acqStr);
            graphView.getAnnotationLeft().appendText(acquisition);
        }
        graphView.getAnnotationLeft().appendText(model.ids.getDataFile().getFileTitle());
        graphView.getAnnotationLeft().appendText(model.ids.getName());

        return graphView;
    }

    /**
     * Determine if the image is oriented north.  This is done
     * by comparing the interpolated latitudes of the first two
     * pixels of the left edge.
     */
    private static boolean isNorthOriented(ImageDataSet ids, ImageTiePointDataSet tp) {
        // If null is passed assume north is up
        if (ids == null || tp == null) {
            // This helper is used once, from Model.updateData on the first data set, to choose the
            // initial 180-degree rotation. With no data set or tie points, north is assumed to be
            // up.
            return true;
        }

        //Determine the pixel coordinates of two corners.
        Point topLeft = ids.getCoordinate(
                new Point(0, 0)
        );
        // Rows 0 and 1 of column 0 are mapped to image coordinates, then interpolated to
        // locations. If row 0 has the higher latitude, the image is north-up.
        Point bottomLeft = ids.getCoordinate(
                new Point(0, 1)
        );

        ids.getBottomUp();

        // Interpolate from 4 corners to current viewport
        ImageTiePointDataSet.Location topLeftLoc = tp.interpolatedLocation(
                topLeft
        );
        ImageTiePointDataSet.Location bottomLeftLoc = tp.interpolatedLocation(
                bottomLeft
        );

        // Only geographic locations carry a latitude. Any other location kind counts as north-up,
        // so the view is not rotated.
        if (!(topLeftLoc instanceof GeoLocation)) {
            return true;
        }

        // Strict comparison: equal latitudes in both rows return false, which leads
        // Model.updateData to rotate the view.
        return ((GeoLocation) topLeftLoc).getLatitude().getValue() >
                ((GeoLocation) bottomLeftLoc).getLatitude().getValue();
    }

    /**
     * Set the lines of text pertaining to the specified corner of a given ImageGraphCanvas
     * based on the image pizel coordinates provided.  The corner is 0 (top left),
     * 1 (top right), 2 (bottom left) or 3 (bottom right).
     */
    private static void setCornerText(
            ImageGraphCanvas graphView,
            Point p, int corner,
            ImageTiePointDataSet tp) {
        // Position codes passed to graphView.setCornerText for where text goes relative to its
        // corner. The pixel text always uses BOTH.
        final int BOTH = 0, ABOVE = 1, BESIDE = 2;

        graphView.setCornerText("(" + p.x + "," + p.y + ")", corner, BOTH);

        if (tp != null) {
            ImageTiePointDataSet.Location location = tp.interpolatedLocation(
                    p.x,
                    p.y
            );
            int xAt, yAt;
            // For top corners, longitude (x) goes beside and latitude (y) above. Bottom corners
            // swap these, so the two lat/lon strings never share a position.
            if (isTop(corner)) {
                xAt = BESIDE;
                yAt = ABOVE;
            } else {
                xAt = ABOVE;
                yAt = BESIDE;
            }
            graphView.setCornerText(
                    location.xToString(),
                    corner,
                    xAt
            );
            graphView.setCornerText(
                    location.yToString(),
                    corner,
                    yAt
            );
        }
    }

    /**
     * Top corners are identified by comparing with the two ImageGraphCanvas top-corner constants.
     * Any other value, including the two bottom constants, counts as bottom.
     */
    private static final boolean isTop(int corner) {
        return corner == ImageGraphCanvas.TOP_LEFT_CORNER ||
                corner == ImageGraphCanvas.TOP_RIGHT_CORNER;
    }

    /**
     * Converts the checked ClassNotFoundException into an Error, so the lazy class lookups can sit
     * inside expressions without try blocks.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Minimum, maximum and preferred size all return the same 40x60 Dimension, so layouts keep it
     * at that size. The needle length is fixed at construction: 60/2 = 30, and 30 × 0.55 = 16.5,
     * truncated to 16.
     */
    private static class Compass extends Component {

        private double angle = 0D;
        private Dimension minSize = new Dimension(40, 60);

        private Point center = new Point(
                minSize.width / 2,
                minSize.height / 2
        );
        private int length = (int) (center.y * 0.55);
        private StyledText Nstr = new StyledText("North");
        private StyledText Estr = new StyledText("E");

        public Dimension getMinimumSize() {
            return minSize;
        }

        public Dimension getMaximumSize() {
            return minSize;
        }

        public Dimension getPreferredSize() {
            return minSize;
        }

        public double getDirection() {
            return angle;
        }

        /**
         * Repaints the parent rather than the compass itself. getParent returns null until the
         * compass is added, so this may only be called once the compass is inside compassPanel, as
         * updateLabels does.
         */
        public void setDirection(double angle) {
            this.angle = angle;
            Component parent = getParent();
            parent.repaint();
        }

        public void paint(Graphics g) {
            // A disabled compass paints nothing. Otherwise the center is recomputed from the
            // current size before drawing, in case the layout has resized it.
            if (!isEnabled()) {
                return;
            }
            g.setFont(Awt.getDialogAnnotationFont());
            Dimension size = getSize();
            center.x = size.width / 2;
            center.y = size.height / 2;
            Plot.drawCompass(g, angle, center, length);
        }

    }

    /**
     * The Swing worker thread used to load the overlay dataset
     * in the background.
     */
    public static class LoadOverlayDatasetAgent extends LazySwingWorker {

        /**
         * Two modes. Given a Dsd, the quantity index is 0 and the data set is read in construct.
         * Given an already loaded ImageDataSet plus a quantity index, nothing is read. In both
         * modes the data set goes into slot 1 of the model's multiplexed producer.
         */
        private Dsd dsd;
        private Model model;
        private int quantity;
        protected ImageDataSet ids;

        public LoadOverlayDatasetAgent(Dsd dsd, Model model) {
            this.dsd = dsd;
            this.model = model;
            this.quantity = 0;
        }

        public LoadOverlayDatasetAgent(ImageDataSet ids, int quantity, Model model) {
            this.ids = ids;
            this.quantity = quantity;
            this.model = model;
        }

        public void initialise() {
        }

        /**
         * Returns null on success or when the model has no producer yet. An IOException is
         * returned rather than thrown, so finished can read it back through getValue.
         */
        public Object construct() {
            try {
                if (model.ip == null) {
                    return null;
                }
                if (ids == null) {
                    ids = model.getDataSet(dsd);
                }
                ((MultiplexedImageProducer) model.ip).setImageData(
                        1,
                        ids,
                        quantity
                );
                return null;
            } catch (IOException e) {
                return e;
            }
        }

        /**
         * A returned IOException is logged and shown in an error dialog. Otherwise the loaded data
         * set is handed to Model.updateOverlayData, which refills the overlay quantity list.
         */
        public void finished() {
            Throwable th = (Throwable) getValue();
            if (th != null) {
                Debug.printStackTrace(th);
                JOptionPane.showMessageDialog(
                        null,// TODO better parent
                        "An error occurred reading the overlay data set\n"
                                + th.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE
                );
            } else {
                model.updateOverlayData(ids);
            }
        }
    }

    /**
     * The Swing worker thread used to load the dataset
     * in the background.
     */
    public static class LoadDatasetAgent extends LazySwingWorker {

        /**
         * The results are held in fields between construct and finished, so nothing in the Model
         * changes until finished hands all four to Model.updateData together.
         */
        private Dsd dsd;
        private Model model;
        private ImageViewGroup.DataLoaderArbitrator dla;
        protected ImageDataSet ids;
        protected ColoredLazyImageProducer ip;
        protected ImageTiePointDataSet tp;
        protected SamplingImageProducer sip;

        public LoadDatasetAgent(Dsd dsd, Model model, ImageViewGroup.DataLoaderArbitrator dla) {
            this.dsd = dsd;
            this.model = model;
            this.dla = dla;
        }

        public void initialise() {
        }

        /**
         * The previous sampling producer is closed first. The existing multiplexed producer is
         * reused only when one exists and the new data set returns the identical tie point object;
         * slot 0 then gets the new data set at quantity 0. In every other case, including a model
         * with no tie points, the old producer's consumers are removed and a new producer is
         * created.
         */
        public Object construct() {
            try {
                if (model.sip != null) {
                    model.sip.close();
                }
                ids = model.getDataSet(dsd);
                tp = ids.getTiePointDataSet();
                if (model.ip == null || model.tp == null || model.tp != tp) {
                    if (model.ip != null) {
                        ((MultiplexedImageProducer) model.ip).removeAllConsumers();
                    }
                    ip = new MultiplexedImageProducer(
                            ids,
                            ImageViewPanel.TILE_SIZE
                    );
                } else {
                    ip = model.ip;
                    ((MultiplexedImageProducer) ip).setImageData(0, ids, 0);
                }
                // The overview producer uses the arbitrator's sampling loader for this data set
                // and the color scale of quantity 0, which matches the quantity that updateData
                // selects first.
                sip = new SamplingImageProducer(
                        dla.getSamplingDataLoader(ids),
                        ids.getColorScale(0)
                );
            } catch (IOException e) {
                return e;
            }
            return null;
        }

        /**
         * On success all four results reach Model.updateData in one call. On an IOException, the
         * dialog is shown and the model keeps its previous data set and producer.
         */
        public void finished() {
            Throwable th = (Throwable) getValue();
            if (th != null) {
                Debug.printStackTrace(th);
                JOptionPane.showMessageDialog(
                        null,// TODO better parent
                        "An error occurred reading the data set\n"
                                + th.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE
                );
            } else {
                model.updateData(ids, ip, tp, sip);
            }
        }
    }

    /**
     * A MVC model for ImageViewPanel.
     * The Model is separated
     * so that management of multiple data set views is much easier.
     */
    public static class Model
            extends ViewManager.ViewModel {

        /**
         * Combo-box and button models shared with the DataSetSelector and OverlayColorSelector.
         * The constructor registers listeners on them, so these widgets drive all reloads.
         */
        protected DataSetSelectorModel dsm;

        /**
         * The MultiplexedImageProducer that converts
         * image data from the ImageDataSet to Images.
         */
        protected ColoredLazyImageProducer ip;

        /**
         * The current image tie point data set.
         */
        protected ImageTiePointDataSet tp;

        /**
         * The current image data set.
         */
        protected ImageDataSet ids;

        /**
         * The current overlay image data set.
         */
        protected ImageDataSet ids2;

        /**
         * The quantity index currently loaded into the MultiplexedImageProducer.
         */
        protected int selectedQuantityIndex = 0;

        /**
         * The overlay quantity index currently loaded into the MultiplexedImageProducer.
         */
        protected int selectedOverlayQuantityIndex = 0;

        /**
         * The Model for the ImageScrollPane and ColorBarPanel;
         * in particular, the provider of images.
         */
        protected ImageScrollPaneModel imageScrollPaneModel = new ImageScrollPaneModel();
        /**
         * Filled from the current quantity by updateData and updateQuantity, and read by the
         * ColorBarPanel. Its change events trigger updatedColorScale.
         */
        protected ColorBarPanel.Model cbm = new ColorBarPanel.Model();
        /**
         * One icon object is kept for the life of the model, and only its image is replaced per
         * data set, so components holding the icon see each new overview.
         */
        protected ImageIcon overviewImageIcon = new ImageIcon();
        /**
         * The previous overview image is flushed before a new one is created from the next
         * sampling producer.
         */
        private Image overviewImage;
        private SamplingImageProducer sip;
        /**
         * Built from the static zoom tables in force when the model is created. zoomValues keeps
         * that same table, so later setAllowZoomOut calls do not affect an existing model.
         */
        protected DefaultComboBoxModel zoomModel = new DefaultComboBoxModel(zoomNames);
        protected int[] zoomValues = globalZoomValues;
        /**
         * Shared with the panel's rotate toggle. Its item events call updateRotated, and
         * setRotated selects it programmatically.
         */
        protected JToggleButton.ToggleButtonModel rotateModel = new JToggleButton.ToggleButtonModel();

        private ImageViewGroup.DataLoaderArbitrator dla;

        /**
         * updateData and updateOverlayData compare Dsds by identity with these fields to skip
         * scheduling a load for the data set already requested. Each field is updated as soon as a
         * load is scheduled.
         */
        private Dsd lastDsd = null, lastOverlayDsd = null;
        /**
         * North orientation is checked only for the first data set loaded, so a rotation chosen by
         * the user persists when switching data sets.
         */
        private boolean firstDataSet = true;

        PdsProductFile product;

        protected EventListenerList listenerList = new EventListenerList();

        /**
         * Names and values are parallel arrays indexed alike, and each first-index constant points
         * at the "100 %" entry. For example, index 2 of the full table is "100 %" and 100.
         */
        private static final String[] basicZoomNames = {"100 %", "200 %", "400 %"};

        private static final int[] basicZoomValues = {100, 200, 400};

        private static final int basicZoomFirstIndex = 0;

        private static final String[] allZoomNames = {"25 %", "50 %", "100 %", "200 %", "400 %"};

        private static final int[] allZoomValues = {25, 50, 100, 200, 400};

        private static final int allZoomFirstIndex = 2;

        /**
         * Current global choice of zoom table, read only when a Model is constructed. The basic
         * table is the default.
         */
        private static String[] zoomNames = basicZoomNames;

        private static int[] globalZoomValues = basicZoomValues;

        private static int zoomFirstIndex = basicZoomFirstIndex;

        /**
         * Switches the static tables in one direction. Asking for the table already in force
         * returns at once, and only Models created afterwards see the change.
         */
        public static void setAllowZoomOut(boolean allow) {
            if (!allow) {
                if (zoomNames == basicZoomNames) {
                    return;
                }
                zoomNames = basicZoomNames;
                globalZoomValues = basicZoomValues;
                zoomFirstIndex = basicZoomFirstIndex;

            } else {
                if (zoomNames == allZoomNames) {
                    return;
                }
                zoomNames = allZoomNames;
                globalZoomValues = allZoomValues;
                zoomFirstIndex = allZoomFirstIndex;
            }
        }

        public Model(PdsDocument document, ImageViewGroup.DataLoaderArbitrator dla) {
            this(document, dla, null);
        }

        /**
         * dsm is created and its selection set before the data set listener is registered, so that
         * selection does not trigger a load. The explicit updateData call further down starts the
         * first load instead.
         */
        public Model(PdsDocument document, ImageViewGroup.DataLoaderArbitrator dla, Dsd selectedDsd) {

            this.dla = dla;

            product = document.getPdsProductFile();

            // Set up the model for the DataSetSelector panel.
            this.dsm = createDataSetComboBoxModel(document);
            if (selectedDsd != null) dsm.getDsdCBModel().setSelectedItem(selectedDsd.name);

            // Set the default zoom to 100 %.
            zoomModel.setSelectedItem(zoomModel.getElementAt(zoomFirstIndex));

            // Dataset selcector.  Update the image provider
            // whenever a new dataset is selected.
            dsm.getDsdCBModel().addListDataListener(new ListDataListener() {
                                                        public void intervalAdded(ListDataEvent evt) {
                                                        }

                                                        public void intervalRemoved(ListDataEvent evt) {
                                                        }

                                                        public void contentsChanged(ListDataEvent evt) {
                                                            updateData();
                                                        }
                                                    }
            );
            // Overlay dataset selcector.  Update the overlay
            // whenever a new dataset is selected.
            dsm.getOverlayDsdCBModel().addListDataListener(new ListDataListener() {
                                                               public void intervalAdded(ListDataEvent evt) {
                                                               }

                                                               public void intervalRemoved(ListDataEvent evt) {
                                                               }

                                                               public void contentsChanged(ListDataEvent evt) {
                                                                   updateOverlayData();
                                                               }
                                                           }
            );
            // Turning the overlay on or off re-evaluates the overlay through updateOverlayData.
            // The blend toggle and the color list, registered next, only change how the overlay is
            // mixed.
            dsm.getOverlayButtonModel().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ev) {
                    updateOverlayData();
                }
            });
            dsm.getBlendButtonModel().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ev) {
                    updateOverlayQuantity();
                }
            });
            dsm.getOverlayColorListModel().addListDataListener(new ListDataListener() {
                public void intervalAdded(ListDataEvent evt) {
                }

                public void intervalRemoved(ListDataEvent evt) {
                }

                public void contentsChanged(ListDataEvent evt) {
                    updateOverlayQuantity();
                }
            });
            rotateModel.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent ev) {
                    updateRotated();
                }
            });

            zoomModel.addListDataListener(new ListDataListener() {
                                              public void intervalAdded(ListDataEvent evt) {
                                              }

                                              public void intervalRemoved(ListDataEvent evt) {
                                              }

                                              public void contentsChanged(ListDataEvent evt) {
                                                  // Maps the selected entry back to its index in the
                                                  // combo model, then into zoomValues. For example,
                                                  // with the basic tables, selecting "200 %" gives
                                                  // index 1 and scale 200.
                                                  int zoomIndex = zoomModel.getIndexOf(zoomModel.getSelectedItem());
                                                  imageScrollPaneModel.setScale(zoomValues[zoomIndex]);
                                              }
                                          }
            );

            // Updata the dataset.
            updateData();

            // Quantity selector.  Update the image provider
            // whenever a new quantity is selected.  If
            // this is called before updateData(), it will fail
            // (which is no problem).
            dsm.getQuantityCBModel().addListDataListener(
                    new ListDataListener() {
                        public void intervalAdded(ListDataEvent evt) {
                        }

                        public void intervalRemoved(ListDataEvent evt) {
                        }

                        public void contentsChanged(ListDataEvent evt) {
                            updateQuantity();
                        }
                    }
            );

            // Overlay quantity selector.  Update the image provider
            // whenever a new overlay quantity is selected.
            dsm.getOverlayQuantityCBModel().addListDataListener(
                    new ListDataListener() {
                        public void intervalAdded(ListDataEvent evt) {
                        }

                        public void intervalRemoved(ListDataEvent evt) {
                        }

                        public void contentsChanged(ListDataEvent evt) {
                            updateOverlayQuantity();
                        }
                    }
            );

            // Color scale.  The color scale has been cycled.
            cbm.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    updatedColorScale();
                }
            });

        }

        /**
         * True when the main selector currently holds this exact Dsd object.
         */
        public boolean isShowingDataSet(Dsd dsd) {
            return dsm.isSelectedDsd(dsd);
        }

        /**
         * Returns 0 until the first data set has finished loading and a sampling producer exists.
         */
        public float getOverviewScaleFactor() {
            if (sip == null) {
                return 0F;
            } else {
                return sip.getDataLoader().getScaleFactor();
            }
        }

        public ImageIcon getOverviewImageIcon() {
            return overviewImageIcon;
        }

        /**
         * Only casts the Dsd's data set. A data set that is not an ImageDataSet throws
         * ClassCastException inside the agent's construct.
         */
        protected ImageDataSet getDataSet(Dsd dsd) throws IOException {
            return (ImageDataSet) dsd.getDataSet();
        }

        /**
         * Selecting the shared model fires its item listeners, which rotate the scroll pane
         * through updateRotated and update the satellite icon in the panel.
         */
        public void setRotated(boolean rot) {
            rotateModel.setSelected(rot);
        }

        /**
         * Blend state and mask are read from the shared selector models on each call, not cached.
         */
        public boolean isBlendOn() {
            return dsm.getBlendButtonModel().isSelected();
        }

        public int getBlendMask() {
            return dsm.getOverlayColorListModel().getMask();
        }

        public void updateRotated() {
            boolean rot = rotateModel.isSelected();
            imageScrollPaneModel.setRotated180(rot);
        }

        /**
         * Listeners are notified after a new data set, a quantity change, or an overlay or blend
         * change. The listener class is looked up lazily, as elsewhere.
         */
        public void addActionListener(ActionListener l) {
            listenerList.add(actionListenerClass == null ? actionListenerClass = classForName("java.awt.event.ActionListener") : actionListenerClass, l);
        }

        public void removeActionListener(ActionListener l) {
            listenerList.remove(actionListenerClass == null ? actionListenerClass = classForName("java.awt.event.ActionListener") : actionListenerClass, l);
        }

        /**
         * Both combo models list only entries whose data sets are ImageDataSets. They are separate
         * instances, so the main and overlay selections stay independent.
         */
        protected DataSetSelectorModel createDataSetComboBoxModel(PdsDocument document) {
            return new DataSetSelectorModel(
                    new PdsDocument.DsdComboBoxModel(document,
                            imageDataSetClass == null ? imageDataSetClass = classForName("sama.dataset.ImageDataSet") : imageDataSetClass),
                    new PdsDocument.DsdComboBoxModel(document,
                            imageDataSetClass == null ? imageDataSetClass = classForName("sama.dataset.ImageDataSet") : imageDataSetClass)
            );
        }

        /**
         * Does nothing until a multiplexed producer is installed. Color scale events that arrive
         * before the first load are ignored.
         */
        protected void updatedColorScale() {
            if (!(ip instanceof MultiplexedImageProducer)) {
                return;
            }
            // Just reset the color scale but don't
            // reset the units (these should not have changed).
            imageScrollPaneModel.updatedColorScale();
        }

        /**
         * Reads the index of the selected quantity and returns when it matches the one loaded, so
         * repeated notifications for the same index cost nothing. On a change, it switches the
         * producer's quantity, points the color bar at slot 0's source and redraws.
         */
        protected void updateQuantity() {
            if (!(ip instanceof MultiplexedImageProducer)) {
                return;
            }
            DefaultComboBoxModel qm = dsm.getQuantityCBModel();
            int newQ = qm.getIndexOf(qm.getSelectedItem());
            if (newQ == selectedQuantityIndex) {
                return;
            }
            selectedQuantityIndex = newQ;
            MultiplexedImageProducer mip = (MultiplexedImageProducer) ip;
            mip.setSelectedQuantity(selectedQuantityIndex);
            cbm.setColoredObject(
                    (Colored) mip.getQuantitySource(0)
            );
            cbm.setDataFormatter(ids.getPixelValueFormatter(selectedQuantityIndex));
            String units = ids.getPixelUnits(selectedQuantityIndex);
            String title = ids.getQuantityName(selectedQuantityIndex);
            // Units "K" become " (K)". Null or empty units become "(-)".
            if (units != null && units.length() > 0) {
                units = " (" + units + ")";
            } else {
                units = "(-)";
            }
            cbm.setTitle(title);
            cbm.setUnits(units);
            imageScrollPaneModel.updatedColorScale();
            fireActionPerformed();
        }

        /**
         * Returns early when slot 1 has no quantity source or no image data. It then applies
         * whichever of quantity, blend flag and blend mask differ from the producer, and redraws
         * and notifies once if any changed.
         */
        protected void updateOverlayQuantity() {
            if (!(ip instanceof MultiplexedImageProducer)) {
                return;
            }
            MultiplexedImageProducer mip = (MultiplexedImageProducer) ip;
            DefaultComboBoxModel qm = dsm.getOverlayQuantityCBModel();
            int newQ = qm.getIndexOf(qm.getSelectedItem());
            boolean blendOn = isBlendOn();
            int blendMask = getBlendMask();
            boolean update = false;
            if (mip.getQuantitySource(1) == null) {
                return;
            }
            if (mip.getImageData(1) == null) {
                return;
            }

            if (newQ != selectedOverlayQuantityIndex) {
                update = true;
                selectedOverlayQuantityIndex = newQ;
                mip.setSelectedQuantity(1, 1, selectedOverlayQuantityIndex);
            }

            if (mip.getBlendFlag() != blendOn) {
                update = true;
                mip.setBlendFlag(blendOn);
            }

            if (mip.getBlendMask() != blendMask) {
                update = true;
                mip.setBlendMask(blendMask);
            }

            if (update) {
                imageScrollPaneModel.updatedColorScale();
                fireActionPerformed();
            }
        }

        /**
         * Reloads only when the selected Dsd is a different object from the last one requested.
         * lastDsd is updated as soon as the agent is scheduled.
         */
        protected void updateData() {
            Dsd dsd = dsm.getDsdCBModel().getSelectedDsd();

            if (dsd != lastDsd) {
                imageScrollPaneModel.runImageProcessing(
                        new LoadDatasetAgent(dsd, this, dla)
                );
                lastDsd = dsd;
            }
        }

        /**
         * When the overlay is switched off, slot 1 is cleared (any exception is only logged) and
         * the quantity index is set to -1 as a marker. When it is switched on again with the same
         * Dsd, that marker plus a held ids2 reloads the held data set at the currently selected
         * overlay quantity, without reading it again.
         */
        protected void updateOverlayData() {
            boolean enabled = dsm.getOverlayButtonModel().isSelected();
            if (!enabled) {
                try {
                    ((MultiplexedImageProducer) ip).setImageData(
                            1, null, 0
                    );
                } catch (Exception e) {
                    Debug.printStackTrace(e);
                }
                selectedOverlayQuantityIndex = -1;
                updatedColorScale();
                return;
            }
            Dsd dsd = dsm.getOverlayDsdCBModel().getSelectedDsd();
            if (dsd != lastOverlayDsd) {
                imageScrollPaneModel.runImageProcessing(
                        new LoadOverlayDatasetAgent(dsd, this)
                );
                lastOverlayDsd = dsd;
            } else if (selectedOverlayQuantityIndex == -1 && ids2 != null) {
                DefaultComboBoxModel qm = dsm.getOverlayQuantityCBModel();
                selectedOverlayQuantityIndex = qm.getIndexOf(qm.getSelectedItem());
                imageScrollPaneModel.runImageProcessing(
                        new LoadOverlayDatasetAgent(
                                ids2,
                                selectedOverlayQuantityIndex,
                                this
                        )
                );
            }
        }

        /**
         * The call stack at the time of a call to this method must
         * cause a call to the event dispatch thread.
         */
        protected void updateData(ImageDataSet ids,
                                  ColoredLazyImageProducer ip,
                                  ImageTiePointDataSet tp,
                                  SamplingImageProducer sip) {
            // The fields are replaced before the quantity combo is touched, so quantity listeners
            // fired by the combo changes below act on the new producer and data set.
            this.ids = ids;
            this.tp = tp;
            this.ip = ip;
            this.sip = sip;

            DefaultComboBoxModel qm = dsm.getQuantityCBModel();
            qm.removeAllElements();
            // The quantity list is rebuilt from the new data set, and selection is reset to index
            // 0. That matches quantity 0, which the agent used for the producer and overview.
            int Nq = ids.getQuantityCount();
            for (int i = 0; i < Nq; i++) {
                qm.addElement(ids.getQuantityName(i));
            }
            selectedQuantityIndex = 0;
            qm.setSelectedItem(
                    qm.getElementAt(selectedQuantityIndex)
            );
            // The producer is cast to ImageData.QuantityArbiter to get the colored source for the
            // color bar.
            cbm.setColoredObject(
                    (Colored) ((ImageData.QuantityArbiter) ip).getQuantitySource(selectedQuantityIndex)
            );
            cbm.setDataFormatter(ids.getPixelValueFormatter(selectedQuantityIndex));
            String units = ids.getPixelUnits(selectedQuantityIndex);
            String title = ids.getQuantityName(selectedQuantityIndex);
            if (units != null && units.length() > 0) {
                units = " (" + units + ")";
            } else {
                units = "(-)";
            }
            cbm.setTitle(title);
            cbm.setUnits(units);

            // The old overview image is flushed, and a new one is created from the sampling
            // producer and placed in the same icon.
            if (overviewImage != null) {
                overviewImage.flush();
            }
            overviewImage =
                    Toolkit.getDefaultToolkit().createImage(sip);
            overviewImageIcon.setImage(overviewImage);

            // Runs only for the first data set: a south-up image, as judged by isNorthOriented,
            // starts rotated 180 degrees.
            if (firstDataSet) {
                boolean rot = !isNorthOriented(
                        ids,
                        tp
                );
                setRotated(rot);
                firstDataSet = false;
            }
            // The producer is installed with the current rotate state, then listeners are notified
            // before the sampling loader is asked for its data.
            imageScrollPaneModel.setImageProducer(ip, rotateModel.isSelected());
            fireActionPerformed();

            // Request full-resolution data be loaded.
            sip.getDataLoader().loadImageData(4000L);
        }

        /**
         * Acts only when a different data set object arrives. The overlay quantity list is
         * refilled, selection is reset to index 0 and listeners are notified; the same data set
         * arriving twice changes nothing.
         */
        protected void updateOverlayData(ImageDataSet newIds2) {
            if (ids2 != newIds2) {
                ids2 = newIds2;
                // Q overlay handled differently from Q displayed!!!
                DefaultComboBoxModel qm = dsm.getOverlayQuantityCBModel();
                qm.removeAllElements();
                int Nq = ids2.getQuantityCount();
                for (int i = 0; i < Nq; i++) {
                    qm.addElement(ids2.getQuantityName(i));
                }
                selectedOverlayQuantityIndex = 0;
                qm.setSelectedItem(
                        qm.getElementAt(selectedOverlayQuantityIndex)
                );
                fireActionPerformed();
            }
        }

        /**
         * The call stack at the time of a call to this method must
         * cause a call to the event dispatch thread.
         */
        protected void fireActionPerformed() {
            fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }

        /**
         * EventListenerList stores alternating class and listener entries. Stepping back from
         * length-2 in twos visits each pair, notifying the most recently added listener first, and
         * skips entries registered under other classes.
         */
        protected void fireActionPerformed(ActionEvent e) {
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == (actionListenerClass == null ? actionListenerClass = classForName("java.awt.event.ActionListener") : actionListenerClass)) {
                    ((ActionListener) listeners[i + 1]).actionPerformed(e);
                }
            }
        }

    }

    /**
     * Holds the combo box and button models used to select the data set,
     * the quantity and the overlay.
     */
    public static class DataSetSelectorModel {

        /**
         * Index 0 is the main data set and quantity, and index 1 is the overlay. The toggle and
         * color models start unselected except for the color list, which starts on its first
         * color.
         */
        private PdsDocument.DsdComboBoxModel cbModel_0;
        private DefaultComboBoxModel quantityModel_0 = new DefaultComboBoxModel();
        private PdsDocument.DsdComboBoxModel cbModel_1;
        private DefaultComboBoxModel quantityModel_1 = new DefaultComboBoxModel();
        private JToggleButton.ToggleButtonModel overlayButtonModel = new JToggleButton.ToggleButtonModel();
        private JToggleButton.ToggleButtonModel blendButtonModel = new JToggleButton.ToggleButtonModel();
        private OverlayColorListModel overlayColorListModel = new OverlayColorListModel();

        public DataSetSelectorModel(PdsDocument document) {
            this(
                    new PdsDocument.DsdComboBoxModel(document),
                    new PdsDocument.DsdComboBoxModel(document)
            );
        }

        public DataSetSelectorModel(PdsDocument document, Dsd selectedDsd) {
            this(
                    new PdsDocument.DsdComboBoxModel(document, selectedDsd),
                    new PdsDocument.DsdComboBoxModel(document, selectedDsd)
            );
        }

        /**
         * If a combo model arrives with no selection, its first element is selected, so
         * getSelectedDsd has a value when the Model reads it.
         */
        public DataSetSelectorModel(
                PdsDocument.DsdComboBoxModel comboBoxModel0,
                PdsDocument.DsdComboBoxModel comboBoxModel1) {
            this.cbModel_0 = comboBoxModel0;
            this.cbModel_1 = comboBoxModel1;

            int dsdIndex = cbModel_0.getSelectedIndex();
            if (dsdIndex < 0) {
                dsdIndex = 0;
                cbModel_0.setSelectedItem(cbModel_0.getElementAt(0));
            }
            dsdIndex = cbModel_1.getSelectedIndex();
            if (dsdIndex < 0) {
                dsdIndex = 0;
                cbModel_1.setSelectedItem(cbModel_1.getElementAt(0));
            }
        }

        /**
         * Identity comparison with the selected Dsd. An equal but different Dsd object gives
         * false.
         */
        public boolean isSelectedDsd(Dsd dsd) {
            return cbModel_0.getSelectedDsd() == dsd;
        }

        public boolean isSelectedOverlayDsd(Dsd dsd) {
            return cbModel_1.getSelectedDsd() == dsd;
        }

        public PdsDocument.DsdComboBoxModel getDsdCBModel() {
            return cbModel_0;
        }

        public PdsDocument.DsdComboBoxModel getOverlayDsdCBModel() {
            return cbModel_1;
        }

        public DefaultComboBoxModel getQuantityCBModel() {
            return quantityModel_0;
        }

        public DefaultComboBoxModel getOverlayQuantityCBModel() {
            return quantityModel_1;
        }

        public JToggleButton.ToggleButtonModel getOverlayButtonModel() {
            return overlayButtonModel;
        }

        public JToggleButton.ToggleButtonModel getBlendButtonModel() {
            return blendButtonModel;
        }

        public OverlayColorListModel getOverlayColorListModel() {
            return overlayColorListModel;
        }
    }

    /**
     * Listens to the overlay button and updates the overlay UI
     * based on the new state.
     */
    public static class OverlayButtonChangeListener
            implements ChangeListener {

        /**
         * Attached to both the overlay and blend button models. Either change re-reads only the
         * overlay button and enables or disables the overlay widgets accordingly.
         */
        private DataSetSelector dsSel;

        public OverlayButtonChangeListener(DataSetSelector dsSel) {
            this.dsSel = dsSel;
        }

        public void stateChanged(ChangeEvent evt) {
            dsSel.overlayToggle();
        }
    }

    /**
     * A component that displays the currently selected dataset.
     * Allows the dataset to be changed by selecting from a JComboBox.
     * Only displays dataset whose names are entered in its Model.
     */
    public static class DataSetSelector
            extends JPanel {

        DataSetSelectorModel model;

        private JComboBox overlayDsdCB;
        private JComboBox overlayQuantityCB;
        private JLabel ovLabs[] = new JLabel[2];
        private JCheckBox blendButton;

        /**
         * Row 0 holds the main data set and quantity combos, and row 1 the overlay ones, with the
         * Overlay and Blend check boxes in column 11 of their rows. Each combo uses the shared
         * model, so the Model's listeners see every choice.
         */
        public DataSetSelector(DataSetSelectorModel model) {
            super(new GridBagLayout());
            this.model = model;

            GridBagger gb = new GridBagger(new Insets(2, 3, 2, 3));

            JComboBox cb = new JComboBox(model.getDsdCBModel());
            gb.addEastTo(this, 1, 0, new JLabel("Data Set"));
            gb.addFillTo(this, 2, 0, 4, 1, cb);
            cb = new JComboBox(model.getQuantityCBModel());
            gb.addEastTo(this, 6, 0, new JLabel("Quantity"));
            gb.addFillTo(this, 7, 0, 4, 1, cb);

            JCheckBox chb = new JCheckBox("Overlay");
            chb.setModel(model.getOverlayButtonModel());
            model.getOverlayButtonModel().addChangeListener(
                    new OverlayButtonChangeListener(this)
            );
            gb.addWestTo(this, 11, 0, chb);

            overlayDsdCB = new JComboBox(model.getOverlayDsdCBModel());
            gb.addEastTo(this, 0, 1, 2, 1, ovLabs[0] = new JLabel("Overlay Data Set"));
            gb.addFillTo(this, 2, 1, 4, 1, overlayDsdCB);
            overlayQuantityCB = new JComboBox(model.getOverlayQuantityCBModel());
            gb.addEastTo(this, 6, 1, ovLabs[1] = new JLabel("Quantity"));
            gb.addFillTo(this, 7, 1, 4, 1, overlayQuantityCB);
            blendButton = new JCheckBox("Blend");
            blendButton.setModel(model.getBlendButtonModel());
            model.getBlendButtonModel().addChangeListener(
                    new OverlayButtonChangeListener(this)
            );
            gb.addWestTo(this, 11, 1, blendButton);

            // Sets the initial enabled state of the overlay row. The window lookup inside finds
            // none during construction, so no resize happens here.
            setOverlayEnabled(model.getOverlayButtonModel().isSelected());
        }

        public void overlayToggle() {
            setOverlayEnabled(model.getOverlayButtonModel().isSelected());
        }

        /**
         * Enables or disables both overlay labels, both overlay combos and the Blend box together.
         * The Overlay check box itself stays enabled.
         */
        public void setOverlayEnabled(boolean enabled) {
            ovLabs[0].setEnabled(enabled);
            ovLabs[1].setEnabled(enabled);
            overlayDsdCB.setEnabled(enabled);
            overlayQuantityCB.setEnabled(enabled);
            blendButton.setEnabled(enabled);
            // Line to resize the parent window in order to
            // gracefully fit the new UI configuration.
            Window w = SwingUtilities.windowForComponent(this);
            // The window is null until the panel is placed in one, so the resize and validate are
            // then skipped.
            if (w != null) {
                w.setSize(w.getSize());
                w.validate();
            }
        }
    }

    /**
     * The list model for the overlay colors shown in the
     * OverlayColorSelector.
     */
    public static final class OverlayColorListModel
            extends DefaultComboBoxModel {

        /**
         * The list items are Integer indices 0 to 2 that index colorNames and colorMasks. The
         * array constructor selects the first item, so the list starts on Red with mask 0xFF0000.
         */
        public static final Integer RED = new Integer(0);
        public static final Integer GREEN = new Integer(1);
        public static final Integer BLUE = new Integer(2);

        public static final Object[] colors = new Object[]{RED, GREEN, BLUE};
        public static final String[] colorNames = new String[]{"Red", "Green", "Blue"};
        public static final int[] colorMasks = new int[]{0xFF0000, 0x00FF00, 0x0000FF};

        public OverlayColorListModel() {
            super(colors);
        }

        /**
         * Casts the selected item to Integer. For example, with Green selected it returns 1, and
         * getMask then gives 0x00FF00.
         */
        public final int getSelectedIndex() {
            Object color = getSelectedItem();
            return ((Integer) color).intValue();
        }

        /**
         * With an int argument this overload selects the matching Integer from colors, which fires
         * contentsChanged to listeners such as OverlayColorSelector.modelChanged and
         * Model.updateOverlayQuantity.
         */
        public final void setSelectedItem(int i) {
            setSelectedItem(colors[i]);
        }

        public final String getName(Object color) {
            return colorNames[((Integer) color).intValue()];
        }

        public final String getName() {
            return colorNames[getSelectedIndex()];
        }

        public final int getMask() {
            return colorMasks[getSelectedIndex()];
        }
    }

    /**
     * The widget that allows color selection for the
     * dataset overlay.
     */
    public final static class OverlayColorSelector
            extends JPanel {

        private final DataSetSelectorModel model;
        private final OverlayColorListModel colList;
        private final ButtonGroup bg = new ButtonGroup();
        private final ButtonModel bms[];

        /**
         * One radio button per list entry, placed at grid columns 1, 3 and 5. bms holds their
         * models in list order, so list index i and bms[i] always refer to the same color.
         */
        public OverlayColorSelector(DataSetSelectorModel model) {
            super(new GridBagLayout());
            this.model = model;
            this.colList = model.getOverlayColorListModel();
            GridBagger gb = new GridBagger(new Insets(2, 3, 2, 3));
            ActionListener al = new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    buttonPushed();
                }
            };
            int x = 1;
            int N = colList.getSize();
            bms = new ButtonModel[N];
            int selected = colList.getSelectedIndex();
            for (int i = 0; i < N; i++) {
                Object color = colList.getElementAt(i);
                JRadioButton jb = new JRadioButton(colList.getName(color), i == selected);
                jb.addActionListener(al);
                bg.add(jb);
                gb.addTo(this, x, 0, jb);
                bms[i] = jb.getModel();
                x += 2;
            }
            // Update button group when the color list model changes ...
            colList.addListDataListener(new ListDataListener() {
                public void intervalAdded(ListDataEvent evt) {
                }

                public void intervalRemoved(ListDataEvent evt) {
                }

                public void contentsChanged(ListDataEvent evt) {
                    modelChanged();
                }
            });
            // Set the enabled state of all buttons initially,
            // then update them whenever overlayButton changes.
            overlayToggle();
            model.getOverlayButtonModel().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent evt) {
                    overlayToggle();
                }
            });

            // At the end of the day, the radio button is what shows
            // the user the currently selected color, so select that.
            buttonPushed();
        }

        /**
         * Radio to model: if the grouped selection differs from the model's color, the matching
         * index is written to the list. For example, clicking Blue while Red is selected sets
         * index 2. The resulting modelChanged call then finds both sides in agreement and stops.
         */
        public void buttonPushed() {
            ButtonModel bm = bg.getSelection();
            int c = colList.getSelectedIndex();
            if (bms[c] != bm) {
                for (int i = 0; i < bms.length; i++) {
                    if (bm == bms[i]) {
                        colList.setSelectedItem(i);
                    }
                }
            }
        }

        /**
         * Model to radio: selects the button for the model's color only when it differs, which
         * keeps the two-way sync with buttonPushed from looping.
         */
        public void modelChanged() {
            ButtonModel bm = bg.getSelection();
            int c = colList.getSelectedIndex();
            if (bms[c] != bm) {
                bg.setSelected(bms[c], true);
            }
        }

        /**
         * All color buttons follow the Overlay check box, so colors can only be picked while an
         * overlay is enabled.
         */
        public void overlayToggle() {
            boolean enabled = model.getOverlayButtonModel().isSelected();
            for (int i = 0; i < bms.length; i++) {
                bms[i].setEnabled(enabled);
            }
        }

    }

}
