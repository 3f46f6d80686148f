package sama.gui.plot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

import sama.gui.Awt;
import sama.gui.glyph.StyledText;
import sama.lang.MathUtils;
import sama.util.Debug;

//stacked line graphs, one per record, that scroll through a range of records

public class ScrollingGraphCanvas extends GraphCanvas {
    private GraphAxis xAxis;
    private GraphAxis yAxis;
    private GraphAxis rightAxis = null; //allocated only if needed

    private DataWrapper dataWrapper = null;
    private Vector scrollingData = new Vector();

    //maximum number of curves kept and drawn
    private int numCurves = 0;

    private int firstRecord; //index of the first record in view
    private int recordCount;//total number of records
    private boolean topToBottom = true;//draw the last record at the bottom
    private double overlapFactor;

    private static final Font labelFont = new Font(Awt.getDialogAnnotationFont().getName(),
        Font.BOLD, Awt.getDialogAnnotationFont().getSize() + 1);
    private final static StyledText indicesLabel = new StyledText("Record", labelFont);
    private final static StyledText yAxisLabel = new StyledText("Y Scale", labelFont);


    public ScrollingGraphCanvas() {
        this(new GraphAxis(GraphAxis.BOTTOM), new GraphAxis(GraphAxis.LEFT));
    }


    public ScrollingGraphCanvas(GraphAxis xAxis, GraphAxis yAxis) {
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        // These locations match the codes getAxis switches on: LEFT for the y axis, RIGHT for the
        // right axis, anything else for the x axis.
        xAxis.setLocation(GraphAxis.BOTTOM);
        yAxis.setLocation(GraphAxis.LEFT);
        // No gap, so the y axis sits flush against the stacked sub-areas.
        yAxis.setSpacing(0);
        setBackground(Color.white);
    }


    public GraphAxis getXAxis() {
        return xAxis;
    }


    public GraphAxis getYAxis() {
        return yAxis;
    }


    public GraphAxis getY2Axis() {
        if (rightAxis == null) {
            rightAxis = new GraphAxis(GraphAxis.RIGHT);
        }
        return rightAxis;
    }


    public GraphAxis getAxis(int axisLocation) {
        switch (axisLocation) {
            case GraphAxis.LEFT:
                return yAxis;
            case GraphAxis.RIGHT:
                // Null until getY2Axis creates it.
                return rightAxis;
            default:
                return xAxis;
        }
    }


    public double[] getYDataRange() {
        // Starts inverted, so with no data the result is {MAX_VALUE, -MAX_VALUE}, where min
        // exceeds max.
        double[] yRange = {Double.MAX_VALUE, -Double.MAX_VALUE};
        int N = scrollingData.size();
        for (int i = 0; i < N; i++) {
            double[] iR = ((DataWrapper) scrollingData.elementAt(i)).getYDataRange();
            if (iR[0] < yRange[0])
                yRange[0] = iR[0];
            if (iR[1] > yRange[1])
                yRange[1] = iR[1];
        }
        return yRange;
    }


    private Vector getData() {
        return scrollingData;
    }


    public int getDataSize() {
        return scrollingData.size();
    }


    public GraphData getGraphData(int i) {
        DataWrapper tempDataWrapper = (DataWrapper) scrollingData.elementAt(i);
        return tempDataWrapper.getGraphData();
    }


    /**
     * Attaches this canvas's x and y axes to the given graph data.
     */
    public void setData(GraphData gdata) {
        // Only attaches the axes. The data is not stored or drawn by this canvas.
        if (gdata == null)
            return;
        gdata.setXAxis(xAxis);
        gdata.setYAxis(yAxis);
    }


    public void setTopToBottom(boolean b) {
        topToBottom = b;
    }


    public boolean isTopToBottom() {
        return topToBottom;
    }

    /**
     * Adds data to scrollingData, kept in order of recordIndex. If data with the same recordIndex is already present
     * it is replaced; otherwise the new data is inserted at its ordered position or appended to the end.
     * <p/>
     * The vector is not allowed to grow beyond numCurves. It is shrunk from the front or the end, dropping records
     * outside the range starting at firstRecord.
     * <p/>
     * Returns the location where the new data was placed.
     */
    public int addGraphData(GraphData graphData, double[] yRange, StyledText annotation,
                            int recordIndex) {
        // The list stays sorted by record index, so one comparison with the last entry tells
        // whether the new data goes at the end. In the other branch the last index is at least
        // recordIndex, so the loop below always either replaces or inserts and sets index.
        Debug.println("SGC.addGraphData: numCurves:"+numCurves+"data.size():"+scrollingData.size());
        int index = -1;

        DataWrapper dataWrapper = new DataWrapper(graphData, yRange, xAxis, yAxis, annotation,
            recordIndex);

        // Checking size first matters because getRecordIndex returns 0 on an empty list, which is
        // also a real record index.
        if(scrollingData.size() == 0 || getRecordIndex(scrollingData.size()-1) < recordIndex) {//append to back
               Debug.println("SGC.addGraphData: appending data to end : ");
               index = scrollingData.size();
               scrollingData.addElement(dataWrapper);
        } else { // search for existing, replace it or add at appropriate location
            for(int i=0;i<scrollingData.size();i++) {
                if(getRecordIndex(i) == recordIndex) { // replace this one
                    Debug.println("SGC.addGraphData: replacing data at "+i);
                    index = i;
                    scrollingData.setElementAt(dataWrapper,i);
                    break;
                }
                else if(getRecordIndex(i) > recordIndex) { // shift to the right, and insert at i
                    Debug.println("SGC.addGraphData: inserting data at "+i);
                    index = i;
                    scrollingData.insertElementAt(dataWrapper,i);
                    break;
                }
            }
        }

        Debug.println("SGC.addGraphData: checking vector size");

        // drop records outside the visible range until at most numCurves remain
        int j = 0, k = scrollingData.size() - 1;
        // Only records outside firstRecord..firstRecord+numCurves-1 are dropped. For example, with
        // firstRecord 10 and numCurves 5, the range kept is 10..14.
        while( scrollingData.size() > numCurves ) {
           Debug.println(" too many curves, scrollingData.size(), numCurves "+scrollingData.size()+"  ,  "+numCurves);
               if(getRecordIndex(0) < firstRecord) {
                    Debug.println("SGC.addGraphData: remove element at front");
                    scrollingData.removeElementAt(0);
                    // Keeps index pointing at the new element after the list shifts left. If the
                    // new element was the one dropped, index ends below zero.
                    index--;
               } else if(getRecordIndex(scrollingData.size()-1) > firstRecord+numCurves-1) {
                    Debug.println("SGC.addGraphData: remove element at end");
                    scrollingData.removeElementAt(scrollingData.size()-1);
               } else {
                    Debug.println("OH DEAR !");
                    Debug.println("recordIndex:"+recordIndex+"First record:"+firstRecord+"   getRecordIndex(0):"+getRecordIndex(0));
                    Debug.println("getRecordIndex(scrollingData.size()-1):"+getRecordIndex(scrollingData.size()-1)+
                       "   (firstRecord+numCurves-1):"+(firstRecord+numCurves-1));
                    for(int i=0; i < scrollingData.size(); i++) {
                      Debug.println("  i:"+i+" getRecordIndex(i):"+getRecordIndex(i));
                    }
                    Debug.dumpStack();
               }
        }

        return index;
    }


    private void appendGraphData(GraphData graphData, double[] yRange, StyledText annotation,
                                 int recordIndex) {

        DataWrapper dataWrapper = new DataWrapper(graphData, yRange, xAxis, yAxis, annotation,
            recordIndex);

        scrollingData.addElement(dataWrapper);
    }


    public void removeAllGraphData() {
        scrollingData.removeAllElements();
    }


    private void insertGraphData(GraphData graphData, double[] yRange, StyledText annotation,
                                 int recordIndex, int i) {
        DataWrapper dataWrapper = new DataWrapper(graphData, yRange, xAxis, yAxis, annotation,
            recordIndex);
        scrollingData.insertElementAt(dataWrapper, i);
    }


    public void removeGraphDataFromEnd() {
        scrollingData.removeElementAt(scrollingData.size() - 1);
    }


    public void removeGraphDataAt(int i) {
        scrollingData.removeElementAt(i);
    }


    public void removeGraphDataFromFront() {
        Debug.println("removeGraphDataFromFront : scrollingData size : "+scrollingData.size());
        scrollingData.removeElementAt(0);
    }


    /**
     * addGraphData trims the list to this size, and draw divides the plot height by it. Set it
     * before adding data.
     */
    public void setNumCurves(int i) { numCurves = i; }


    public void setOverlapFactor(double of) {
        overlapFactor = of;
    }


    public void setRecordCount(int i) {
        recordCount = i;
    }


    public void setFirstRecord(int i) {
        firstRecord = i;
        Debug.println("SGC.setFirstRecord  = "+i);
    }

    /**
     * Returns the x and y axis values at a screen point, or null if the point is outside the plot area.
     */
    public double[] getXYValue(Point oP) {
        Point p = new Point(oP);
        // Screen y grows downward, so this flips it to grow upward from the plot's bottom edge.
        p.y = origin.y - p.y;
        p.x -= origin.x;
        // check if outside of window plot area
        if (p.y < 0 || p.x < 0 || p.y > graphSize.height || p.x > graphSize.width)
            return null;
        double[] xy = {xAxis.valueFromScreenPoint(p.x), yAxis.valueFromScreenPoint(-p.y)};
        return xy;
    }


    /**
     * rightAxis exists only after getY2Axis has been called.
     */
    public double[] getXY2Value(Point oP) {
        Point p = new Point(oP);
        p.y = origin.y - p.y;
        p.x -= origin.x;
        // check if outside of window plot area
        if (p.y < 0 || p.x < 0 || p.y > graphSize.height || p.x > graphSize.width)
            return null;
        double[] xy = {xAxis.valueFromScreenPoint(p.x), rightAxis.valueFromScreenPoint(-p.y)};
        return xy;
    }


    /**
     * Returns the axis at the given screen point, or null if the point is not on an axis.
     */
    public GraphAxis selectAxis(Point oP) {
        Point p = new Point(oP);
        p.y = origin.y - p.y;
        p.x -= origin.x;
        // A point below the plot returns the x axis only when it is right of the origin. A point
        // left of the origin there returns null.
        if (p.y < 0) {
            if (p.x > 0)
                return xAxis;
        } else {
            if (p.x < 0)
                return yAxis;
            else if (p.x > graphSize.width)
                return rightAxis;
        }
        return null;//not one of the axes
    }


    protected void draw(Graphics g, Dimension size) {
        int annotationHeight = getAnnotationHeight(g);

        positionPlot(size,
                     Math.max(MathUtils.pcent(size.height, 10), 20),
                     Math.max(MathUtils.pcent(size.width, 15), 20),
                     Math.max(MathUtils.pcent(size.height, 15) + annotationHeight, 20),
                     Math.max(MathUtils.pcent(size.width, 15), 20));

        // go to bottom left subarea
        origin.y += graphSize.height;
        origin.x += 20;

        Graphics oGraphics = g.create();//local graphics context
        oGraphics.translate(origin.x, origin.y + xAxis.getSpacing());//from BOTTOM LEFT
// draw Axis. Only draw the x axis once.
        xAxis.draw(oGraphics, graphSize);

        // undo the x axis spacing
        oGraphics.translate(0, -xAxis.getSpacing());

        // scroll subarea
        int subAreaHeight = 0, overlapOffset = 0;
        if (numCurves > 0) {
            double overlapFraction=overlapFactor-1.0;
            if(overlapFraction>0) {
                // Gives subAreaHeight ≈ height/(numCurves+overlapFraction), with half the leftover
                // fraction as a margin above and below. For example, height 400, 4 curves and
                // overlapFactor 1.5 give offset 400/18 = 22 and sub-area (400-44)/4 = 89.
                overlapOffset = (int)(graphSize.height / (2*(numCurves/overlapFraction + 1.0)));
                subAreaHeight = (graphSize.height - 2*overlapOffset)/ numCurves;
            }
            else {
                overlapOffset = 0;
                subAreaHeight = graphSize.height/ numCurves;
            }
        }

        // the y axis
        Dimension yAxisSize = new Dimension(graphSize.width,(int) (subAreaHeight*overlapFactor));
        // record labels go a quarter of the way into the right margin
        int labelX = origin.x + graphSize.width;
        // For example, width 800 and a plot right edge at 680 give 800-120/4 = 770. It is then
        // made relative to origin.x, because oGraphics is already translated.
        labelX = size.width-(size.width-labelX)/4;
        labelX -= origin.x;

        // draw y axis + label
        if (subAreaHeight > 0) {
            // Moves the y axis up to the topmost sub-area and 5% of the plot width to the left.
            Point yAo = new Point((int) (-graphSize.width * 0.05),
                                  -(subAreaHeight * (numCurves - 1)));
            oGraphics.translate(yAo.x, yAo.y);
            yAxis.draw(oGraphics, yAxisSize);
            oGraphics.translate(-yAo.x, -yAo.y);
            yAxisLabel.drawOnLeft(oGraphics, -20,
                                  -graphSize.height + yAxisSize.height +
                                  yAxisLabel.getLineSpacing(g) * 2);

            indicesLabel.drawOnLeft(oGraphics,
                                  labelX,
                                  -graphSize.height);
        }

        // draw line graphs
        int N = Math.min(scrollingData.size(), numCurves);
        // Each pass translates up one sub-area. With topToBottom the last record is drawn first,
        // so it sits at the bottom. Entries beyond numCurves are never drawn.
        for (int i = 0, j = N - 1; i < N; i++, j--) {
            dataWrapper = (DataWrapper)
                          scrollingData.elementAt(topToBottom ? j : i);
            dataWrapper.getGraphData().draw(
                           oGraphics);
            dataWrapper.getAnnotation().
                drawOnLeft(oGraphics,
                           labelX,
                           -(int)(subAreaHeight*0.5));
// move on to the next sub-area
              oGraphics.translate(0, -subAreaHeight);
        }//for each of several plot components

        oGraphics.dispose();
        drawAnnotation(g, size);
    }

    /**
     * Returns the recordIndex of the indexed item in the scrollingData vector, or 0 if there is no data.
     */
    public int getRecordIndex(int i) {
        // A result of 0 cannot be told apart from a real record 0.
        if (scrollingData.size() == 0) return 0;
        DataWrapper tempDataWrapper = (DataWrapper)
                                      scrollingData.elementAt(i);
        return tempDataWrapper.getRecordIndex();
    }


    private class DataWrapper {
        private GraphData graphData;
        private double[] yRange;
        private StyledText annotation;//label drawn beside the curve
        private int recordIndex;


        //attaches the given axes to the graph data
        public DataWrapper(GraphData graphData, double[] yRange, GraphAxis xAxis, GraphAxis yAxis,
                           StyledText annotation, int recordIndex) {

            this.graphData = graphData;
            this.yRange = yRange;
            // Each GraphData passed in is rebound to this canvas's axes. yRange is kept as the
            // same array, not copied.
            graphData.setXAxis(xAxis);
            graphData.setYAxis(yAxis);
            this.annotation = annotation;
            this.recordIndex = recordIndex;
        }


        public GraphData getGraphData() {
            return graphData;
        }


        public double[] getYDataRange() {
            return yRange;
        }


        public StyledText getAnnotation() {
            return annotation;
        }


        public int getRecordIndex() {
            return recordIndex;
        }

    }

}
