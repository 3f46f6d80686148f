/*
 * Writes one tab-separated row for a Field to the given writer. For a structure, it also writes a
 * file of the structure's children. additionalData must be a directory path String. Each child is
 * formatted into <directory>/<field name>.csv by the mapper's "STRUCT" format object, which gets
 * the same directory, so nested structures get their own files beside it.
 */
package export1.fo.new_synerio.xhtml;

import export1.fo.DefaultFormatObject;
import export1.mapper.DefaultMapper;
import export1.types.TypeElement;
import export1.types.synerio.Field;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class handles fields
 */
public class FieldFO extends DefaultFormatObject {

    public void format(DefaultMapper map, TypeElement element, FileWriter swriter, Object additionalData) {


        // index is local, so the row from each call is numbered 1.
        int index = 1;

        Field field = (Field) element;

        try {


            if (field.isStructure()) {

                // The columns are number, name, description with line breaks turned into spaces,
                // units, count string, type and count.
                swriter.write(index++ + "\t"
                                + field.getName() + "\t"
                                + field.getDescription().replace('\n', ' ') + "\t"
                                + field.getUnits() + "\t"
                                + field.getCountString() + "\t"
                                + field.getType() + "\t"
                                + field.getCount() + "\n");

                // FileWriter truncates an existing file, so a later structure with the same name
                // replaces the earlier file.
                File file = new File((String) additionalData, field.getName() + ".csv");
                FileWriter writer = new FileWriter(file);
                for (int i = 0; i < field.getNoChildren(); i++) {
                    map.map(field.getChildAt(i), "STRUCT").format(map, field.getChildAt(i), writer, additionalData);
                }
                writer.close();
            } else {

                swriter.write(index++ + "\t"
                                + field.getName() + "\t"
                                + field.getDescription().replace('\n', ' ') + "\t"
                                + field.getUnits() + "\t"
                                + field.getCountString() + "\t"
                                + field.getType() + "\t"
                                + field.getCount() + "\n");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }


    }

}
