/*
 * Turns a number into a color between a start and an end color, red and green by default, by
 * interpolating in HSB space over the range of a MathAxisMapper, which must be set before getColor
 * is called.
 */
package lt.selmera.chart.mapper;

import java.awt.Color;

import lt.selmera.chart.AbstractChartObject;

public class ColorMapper {

    private MathAxisMapper mapper = null;
    private Color startColor = Color.red;
    private Color endColor = Color.green;
    
    public ColorMapper() {
    }
    
    public ColorMapper(MathAxisMapper mapper) {
        this.mapper = mapper;
    }
    
    public void setMapper(MathAxisMapper mapper) {
        this.mapper = mapper;
    }
    
    public void setColors(Color start, Color end) {
        startColor = start;
        endColor = end;
    }
    
    /**
     * The fraction is the value divided by maximum minus minimum, with no minimum subtracted: for
     * a range of 0 to 10 and input 5 the fraction is 0.5, so red (hue 0) to green (hue about
     * 0.333) gives hue about 0.167. The input must be a Number.
     */
    public Color getColor(Object input) {
        double range = mapper.getRange().getMaximum() - 
            mapper.getRange().getMinimum();

        double value = ((Number)input).doubleValue();

        float startHSB[] = Color.RGBtoHSB(startColor.getRed(), 
            startColor.getGreen(), startColor.getBlue(), null);
        float endHSB[] = Color.RGBtoHSB(endColor.getRed(), 
            endColor.getGreen(), endColor.getBlue(), null);
            
        float hue = (float)(startHSB[0] + (endHSB[0] - startHSB[0])*(value)/range);
        float satur = (float)(startHSB[1] + (endHSB[1] - startHSB[1])*(value)/range);;
        float brightness = (float)(startHSB[2] + (endHSB[2] - startHSB[2])*(value)/range);;
        
        if (AbstractChartObject.flag != 0) {
            DateAxisMapper.flag++;
        }
        
        return Color.getHSBColor(hue, satur, brightness);
    }
}
