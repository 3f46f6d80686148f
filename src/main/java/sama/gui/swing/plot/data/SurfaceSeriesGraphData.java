/*
 * Supplies a surface series and a contour map built from the normalized matrix inherited from
 * GraphDataMatrix, plus a settings panel for the contour and palette counts. Whenever the
 * selection, step position or data changes, the matrix is fetched and normalized, and a fresh
 * SurfaceSeries and ContourMap are built from that same matrix, with palettes sized by
 * paletteCount. The panel's fields are checked on focus loss, and updateGraphComponents pushes
 * edited values through setContourCount and setPaletteCount, which reconfigure the existing
 * objects in place. The surface and contour are only ever assigned together, so getContourMap
 * returns null until a rebuild or getSurface has run.
 */
package sama.gui.swing.plot.data;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

import lt.selmera.chart.NormalizedMatrix;
import lt.selmera.chart.chart2D.ContourMap;
import lt.selmera.chart.chart3D.PlaneMapper3DZ;
import lt.selmera.chart.chart3D.SurfaceSeries;

import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.SpecificGraphDataPanel;
import sama.util.ProgressWatcher;

/**This class provides graph data that could
 * be shown by SurfaceSeries.
 *
 */
public final  class SurfaceSeriesGraphData extends  GraphDataMatrix{


    private NormalizedMatrix matrix;//contour matrix
    private ContourMap contour;//contour
    /**
     * Defaults to 9 with 10 palette colors; setContourCount keeps this at or below paletteCount.
     */
    private int contourCount = 9;//number of contours
    private int paletteCount = 10; //number of palette color
    /**
     * Stays null until the first rebuild; setPaletteCount checks it to decide whether live objects
     * need a new palette.
     */
    private SurfaceSeries surface = null;//surface

    /**
     * Constructs GraphData.
     *
     * @param name       the name of graph.
     * @param graphManager graph-manager.
     */
    public SurfaceSeriesGraphData(String name, GraphManager graphManager) {
        super(name, graphManager);
    }

    /**
     * Sets the countour  number.
     * Ignored when it exceeds the palette number.
     */
    public void setContourCount(int n){
        // With paletteCount 10, a call with 12 returns here and contourCount stays 9; zero and
        // negative values pass this check.
        if(n > paletteCount) return;
        this.contourCount = n;
        // Before the first rebuild only the stored count changes, and it is applied when the
        // contour is next built.
        if(contour != null){
            contour.setContourCount(n);
            fireModelChanged();
        }

    }
    /**
     * Sets the palette number .
     */
    public void setPaletteCount(int n){
        // Not checked against contourCount, so lowering the palette to 5 while contourCount is 9
        // is accepted.
        this.paletteCount = n;
        if(surface != null){
            // Both palettes are rebuilt with the same count so surface and contour colors stay
            // matched.
            surface.setFillPalette(ContourMap.createDefaultPalette(n));
            contour.setFillPalette(ContourMap.createDefaultPalette(n));
            fireModelChanged();
        }
    }
    /**
     * Returns the specific panel.
     *
     */
    public SpecificGraphDataPanel getSpecificPanel(){
        return new SurSpecificGraphDataPanel(this);
    }

    /**
     * Updates local surface and contour datas.
     */
    protected void xSelectionChanged(){
        // Both objects share the one normalized matrix, so normalize must run before either is
        // constructed.
        matrix = getNormalizedMatrix();
        matrix.normalize();
        surface = new SurfaceSeries(matrix);
        contour = new ContourMap(new PlaneMapper3DZ(0.0), matrix);
        // Stored counts are reapplied because every rebuild creates new objects with their own
        // defaults.
        contour.setContourCount(contourCount);
        surface.setFillPalette(ContourMap.createDefaultPalette(paletteCount));
        contour.setFillPalette(ContourMap.createDefaultPalette(paletteCount));
        // Only this rebuild path fires a model change; setStepPosition, plusData and minusData
        // rebuild without firing.
        fireModelChanged();
    }
    /**
     * Changes the step position and rebuilds surface and contour datas.
     */
    public void setStepPosition(int numFrame,int length, ProgressWatcher pw){
        // The superclass moves the step first, so getNormalizedMatrix below reads the matrix for
        // the new position.
        super.setStepPosition(numFrame,length, pw);
        matrix = getNormalizedMatrix();
        matrix.normalize();
        surface = new SurfaceSeries(matrix);
        contour = new ContourMap(new PlaneMapper3DZ(0.0), matrix);
        contour.setContourCount(contourCount);
        surface.setFillPalette(ContourMap.createDefaultPalette(paletteCount));
        contour.setFillPalette(ContourMap.createDefaultPalette(paletteCount));
    }
    /**
     * Updates  data
     */
    protected void plusData(ProgressWatcher pw) throws Exception {
        // The superclass updates the data before the matrix is read, so the rebuild sees the added
        // data.
        super.plusData(pw);
        matrix = getNormalizedMatrix();
        matrix.normalize();
        surface = new SurfaceSeries(matrix);
        contour = new ContourMap(new PlaneMapper3DZ(0.0), matrix);
        contour.setContourCount(contourCount);
        surface.setFillPalette(ContourMap.createDefaultPalette(paletteCount));
        contour.setFillPalette(ContourMap.createDefaultPalette(paletteCount));
    }
    /**
     * updates data.
     */
    protected void minusData(ProgressWatcher pw) throws Exception {

        // As in plusData, the superclass changes the data first and the rebuild follows.
        super.minusData(pw);
        matrix = getNormalizedMatrix();
        matrix.normalize();
        surface = new SurfaceSeries(matrix);
        contour = new ContourMap(new PlaneMapper3DZ(0.0), matrix);
        contour.setContourCount(contourCount);
        surface.setFillPalette(ContourMap.createDefaultPalette(paletteCount));
        contour.setFillPalette(ContourMap.createDefaultPalette(paletteCount));
    }
    /**Returns the SurfaceSeries data, building it first if it does not exist yet.
     */
    public SurfaceSeries getSurface(){

        if(surface != null){
            return  surface;
        }else{
            // Builds the same way as the rebuild paths but fires no model change, since it runs
            // inside a getter.
            matrix = getNormalizedMatrix();
            matrix.normalize();
            surface = new SurfaceSeries(matrix);
            contour = new ContourMap(new PlaneMapper3DZ(0.0), matrix);
            contour.setContourCount(contourCount);
            surface.setFillPalette(ContourMap.createDefaultPalette(paletteCount));
            contour.setFillPalette(ContourMap.createDefaultPalette(paletteCount));
            return surface;
        }
    }
    /**Returns the ContourMap, or null if it has not been built yet.
     */
    public ContourMap getContourMap(){
        return contour;
    }
    /**Returns the number of color cells in contour.
     */
    public int getPaletteCount(){
        return paletteCount;
    }
    /**Returns the number of contour.
     */
    public int getContourCount(){
        return contourCount;

    }

    /**
     * Inner class, so the constructor and handlers read the outer instance's private counts
     * directly.
     */
    private class SurSpecificGraphDataPanel extends  SpecificGraphDataPanel{
        private final JLabel contourLabel;
        private final JTextField contourTextField;
        private final JLabel paletteLabel;
        private final JTextField paletteTextField;
        /**
         * Panel target; setGraphData can rebind it, so every handler reads counts through this
         * field.
         */
        private SurfaceSeriesGraphData currsurfaceSeriesDataGraph;
        SurSpecificGraphDataPanel(SurfaceSeriesGraphData surfaceSeriesDataGraph){

            this.contourLabel = new JLabel("Contour Number");
            this.contourTextField =  new JTextField(20);
            this.paletteLabel = new JLabel("Pallette Number");
            this.paletteTextField =  new JTextField(20);
            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();

            setLayout(layout);

            this.currsurfaceSeriesDataGraph = surfaceSeriesDataGraph;
            // Fields start from the current counts, so comparisons against them find no change
            // until the user edits.
            contourTextField.setText(String.valueOf(surfaceSeriesDataGraph.contourCount));
            paletteTextField.setText(String.valueOf(surfaceSeriesDataGraph.paletteCount));
            // Pinning the minimum to the preferred size keeps GridBagLayout from shrinking the
            // fields to nothing when space is short.
            contourTextField.setMinimumSize( contourTextField.getPreferredSize() );
            paletteTextField.setMinimumSize( paletteTextField.getPreferredSize() );
            // One constraints object is reused: the weights and west anchor set here carry to all
            // four components, and only gridx and gridy change, giving labels in column 0 and
            // fields in column 1.
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.5;
            c.weighty = 0.5;
            c.anchor = GridBagConstraints.WEST;
            layout.setConstraints(contourLabel, c);
            add(contourLabel);
            c.gridx = 1;
            c.gridy = 0;
            layout.setConstraints(contourTextField, c);

            add(contourTextField);

            c.gridx = 0;
            c.gridy = 1;
            layout.setConstraints(paletteLabel, c);
            add(paletteLabel);

            c.gridx = 1;
            c.gridy = 1;
            layout.setConstraints(paletteTextField, c);
            add(paletteTextField);


            setAction();

        }

        private void setAction(){

            // Validation runs on focus loss only; focusGained does nothing.
            contourTextField.addFocusListener(new FocusListener(){
                public void focusGained(FocusEvent e) {
                }
                public void focusLost(FocusEvent e) {
                    contourChanged();
                }
            });

            paletteTextField.addFocusListener(new FocusListener(){
                public void focusGained(FocusEvent e) {
                }
                public void focusLost(FocusEvent e) {
                    paletteChanged();
                }
            });
        }
        /**Called in FocusListener of contour text field.
         * Restores the current value when the text is not a number.
         */
        public void contourChanged(){
            // Text equal to the current count skips parsing; other text is only checked, not
            // applied, so typing "abc" over 9 brings back "9".
            if(!contourTextField.getText().equals(String.valueOf(currsurfaceSeriesDataGraph.contourCount))){
                try{
                    Integer.parseInt(contourTextField.getText());
                }catch(NumberFormatException ne){
                    contourTextField.setText(String.valueOf(currsurfaceSeriesDataGraph.contourCount));
                    return;
                }
            }
        }
        /**Called in FocusListener of palette text field.
         * Restores the current value when the text is not a number.
         */
        public void paletteChanged(){
            if(!paletteTextField.getText().equals(String.valueOf(currsurfaceSeriesDataGraph.paletteCount))){
                try{
                    Integer.parseInt(paletteTextField.getText());
                }catch(NumberFormatException ne){
                    paletteTextField.setText(String.valueOf(currsurfaceSeriesDataGraph.paletteCount));
                    return;
                }
            }
        }
        /**
         * Both fields must parse; any parse failure reports no change, and otherwise a difference
         * in either count reports true.
         */
        protected boolean isGraphComponentsChanged(){
            boolean palb = false;
            boolean conb = false;
            try{
                int pal = Integer.parseInt(paletteTextField.getText());
                int con = Integer.parseInt(contourTextField.getText());
                conb = (con !=  currsurfaceSeriesDataGraph.getContourCount() );
                palb = (pal !=  currsurfaceSeriesDataGraph.getPaletteCount() );
                return conb | palb;
            }catch(NumberFormatException ne){
                return false;
            }

        }

        protected void setGraphData(GraphData graphData){
            // The cast throws ClassCastException for any GraphData that is not a
            // SurfaceSeriesGraphData.
            SurfaceSeriesGraphData surfaceSeriesDataGraph = (SurfaceSeriesGraphData)graphData;
            this.currsurfaceSeriesDataGraph = surfaceSeriesDataGraph;
            contourTextField.setText(String.valueOf(surfaceSeriesDataGraph.contourCount));
            paletteTextField.setText(String.valueOf(surfaceSeriesDataGraph.paletteCount));
        }

        protected void updateGraphComponents(){

            try{
                // Both fields are parsed before anything is applied, so one bad field leaves both
                // counts unchanged.
                int pal = Integer.parseInt(paletteTextField.getText());
                int con = Integer.parseInt(contourTextField.getText());
                // Contour is applied before palette, so going from 9/10 to 12/15 keeps
                // contourCount at 9, because 12 still exceeds the old palette of 10.
                if(con !=  currsurfaceSeriesDataGraph.getContourCount() ){
                    currsurfaceSeriesDataGraph.setContourCount(con);
                 }
                if(pal !=  currsurfaceSeriesDataGraph.getPaletteCount() ){
                    currsurfaceSeriesDataGraph.setPaletteCount(pal);
                }
            }catch(NumberFormatException ne){
                return;
            }

         }

    }

}
