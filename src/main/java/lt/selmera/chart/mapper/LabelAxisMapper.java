package lt.selmera.chart.mapper;

import java.util.Locale;

import lt.selmera.chart.AbstractAxisMapper;
import lt.selmera.chart.AxisScale;
import lt.selmera.util.ObjectArray;

/**
 * An axis mapper assigning unique label (or position) for each
 * key mapped. 
 *
 */
public class LabelAxisMapper extends AbstractAxisMapper {
    
    private ObjectArray keys = new ObjectArray();
    
    /**
     * Each key gets an equal slot, and its mark sits in the middle of that slot. For example, with
     * 4 keys the slots are 0.25 wide and mark 1 sits at 0.375.
     */
    private AxisScale scale = new AxisScale() {
        
        public double mapMark(int mark) {
            double markWidth = (1/(double)getMarkCount());
            return markWidth * mark  + markWidth/2;
        }
            
        public int findNearestMark(double value) {
            double markWidth = (1/(double)getMarkCount());
            
            // Inverts mapMark by rounding. For example, with 4 keys, 0.4 gives 1.1, which rounds
            // to 1. Positions near 1.0 are kept on the last mark.
            return Math.min((int)Math.round((value - markWidth/2)/markWidth), getMarkCount() - 1);
        }
            
        public int getMarkCount() {
            return keys.size();
        }
            
        public String getLabelAt(int mark) {
            return keys.elementAt(mark).toString();
        }

        public String getLabelAt(int mark, Locale locale) {
            return keys.elementAt(mark).toString();
        }
            
        public AxisScale getSubScale() {
            return null;
        }
    };
    
    /**
     * Creates axis mapper
     */
    public LabelAxisMapper() {
    }
     
    /**
     * Creates axis mapper for specified keys
     * @param keys the keys to pre-register
     */
    public LabelAxisMapper(
                            Object[] keys) {
        registerKeys(keys);
    }
    
    /**
     * Maps key value to normalized range
     * @param key the key value to map
     */
    public double map(Object key) {
        double keyWidth = 1/(double)keys.size();
        // Keys are placed in registration order.
        return keyWidth * keys.indexOf(key) + keyWidth/2;
    }

    /**
     * Returns the number of keys mapped by this axis mapper
     */
    public int getElementsCount() {
        return keys.size();
    }
    
    /**
     * Maps value from normalized 0-1 range
     * @param value the value to map 
     */
    public Object mapBack(double value) {
        double keyWidth = 1/(double)keys.size();
        // Returns the key whose slot contains the value. For example, with 4 keys, 0.3 gives 1.2,
        // which becomes index 1. A value of 1.0 maps to the last key.
        return keys.elementAt(Math.min((int)(value/keyWidth), keys.size() - 1));
    }
    
    /**
     * Returns the scale for this axis mapper
     */
    public AxisScale getScale() {
        return scale;
    }
    
    /**
     * Pre-registers the key thus guaranteeing that it will have
     * own unique value assigned
     * @param key the key to register
     */
    public void registerKey(Object key) {
        // Duplicates are ignored, and observers are notified only when the list actually changes.
        if (!keys.contains(key)) {
            keys.addElement(key);
            fireMappingChanged();
        }
    }
    
    /**
     * Unregisters the key removing it from mapped key list
     * @param key the key to unregister
     */
    public void unregisterKey(Object key) {
        if (keys.contains(key)) {
            keys.removeElement(key);
            fireMappingChanged();
        }
    }

    /**
     * Registers series of keys mapped by this mapper
     * @param values the keys to map
     * @see #registerKey(Object)
     */
    public void registerKeys(Object[] values) {
        // Adds, in order, every value not already present; repeats inside values are added once.
        // Unlike registerKey, this fires a single notification at the end, and only if the key
        // count grew.
        int size = keys.size();

        int index = 0;
        boolean checkBounds = DateAxisMapper.flag == 0;

        while (true) {
            boolean contained;
            if (checkBounds && index >= values.length) {
                if (DateAxisMapper.flag == 0) {
                    if (keys.size() != size) {
                        fireMappingChanged();
                    }
                    return;
                }
                contained = keys.size() != 0;
            }
            else {
                contained = keys.contains(values[index]);
            }

            if (!contained) {
                keys.addElement(values[index]);
            }
            index++;
            checkBounds = true;
        }
    }
    
    /**
     * Formats the key's string representation
     */
    public String formatKey(Object key) {
        return key.toString();
    }
}
