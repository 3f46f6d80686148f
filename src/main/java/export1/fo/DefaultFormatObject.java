package export1.fo;

import export1.mapper.DefaultMapper;
import export1.types.TypeElement;

import java.io.FileWriter;

/**
    This is a default format object.  All format object are inherited from this format object
*/

public class DefaultFormatObject {

    /**
     * Both format overloads write nothing. Subclasses override whichever overload their mapper
     * caller invokes.
     */
    public DefaultFormatObject() {
    }

    /**
        Partner method with the map method in the mapper class.
        Will generate the format output specified by the element

        @param map the mapper
        @param element the element to be formatted
        @param writer the output stream
    */

    public void format(DefaultMapper map, TypeElement element, FileWriter writer){
    }

    /** 
        Partner method with the map method in the mapper class and has additional Data
        Will generate the format output specified by the element

        @param map the mapper
        @param element the element to be formatted
        @param writer the output stream
        @param additionalData additional data for the format object
    */

    public void format(DefaultMapper map, TypeElement element, FileWriter writer, Object additionalData) {
    }
}
