/*
 * Writes a Field as an HTML table row and, for a structure, a nested table with one row per child.
 * additionalData must be an Object[] holding a Boolean, which picks the row shading, and a String
 * index, which is shown in the first column. processField passes each child to whatever format
 * object the mapper returns for "NODE", with a new array of the same shape. Child rows therefore
 * alternate shading and are indexed by letter.
 */
package export1.fo.new_synerio.xhtml;

import export1.fo.DefaultFormatObject;
import export1.mapper.DefaultMapper;
import export1.types.TypeElement;
import export1.types.synerio.Field;

import java.io.FileWriter;
import java.io.IOException;

public class FieldNodeFO extends DefaultFormatObject {

    public void format(DefaultMapper map, TypeElement element, FileWriter swriter, Object additionalData) {

        Field field = (Field) element;
        String bgColor = null;
        // additionalData that is not an array, or an array with fewer than two slots, throws
        // ClassCastException or ArrayIndexOutOfBoundsException here.
        Boolean even = (Boolean) ((Object[]) additionalData)[0];
        String ind = (String) ((Object[]) additionalData)[1];
        String description = InstrumentFO.convertToHTML(field.getDescription());
        // When an extra description exists, it is escaped and added as a new paragraph after the
        // description.
        String exDes = field.getExtraDescription();
        if (exDes != null) {
            description = description + "<p>" + InstrumentFO.convertToHTML(exDes);
        }


        // true gives the darker #dddddd shade and false gives #eeeeee.
        if (even.booleanValue()) {
            bgColor = "bgcolor=\"#dddddd\"";
        } else {
            bgColor = "bgcolor=\"#eeeeee\"";
        }

        String name;


        try {
            name = field.getName();

            // The row has six cells: index; escaped name with its two reference links and
            // description; units; element count; type; and count string in bytes.
            swriter.write("<tr VALIGN=\"top\" " + bgColor + " > \n"
                            + "<td><b> \n" + ind + "</b></td>"
                            + "<td><b> \n" + InstrumentFO.convertToHTML(name) + "\n"
                            + "</b>\n"
                            + "<a href=\":eph_i_" + name + "\" rel=\"eph_ref\" rev=\"eph_unnumbered\"><i>[i]</i></a>\n"
                            + "<a href=\":eph_q_" + name + "\" rel=\"eph_ref\" rev=\"eph_unnumbered\"><i>[q]</i></a><br/>\n"
                            + description + "\n"
                            + "</td>\n"
                            + "<td>\n" + InstrumentFO.convertToHTML(field.getUnits()) + "\n"
                            + "</td>\n"
                            + "\n"
                            + "<td align=\"center\">\n" + InstrumentFO.convertToHTML(field.getElementCountWithoutVar()) + "\n"
                            + "\n"
                            + "</td>\n"
                            + "<td>\n" + InstrumentFO.convertToHTML(field.getType()) + "\n"
                            + "</td>\n"
                            + "<td>\n" + InstrumentFO.convertToHTML(field.getCountString()) + " byte(s)\n"
                            + "</td>\n"
                            + "\n"
                            + "</tr>\n"
            );


            if (field.isStructure()) {
                swriter.write("<tr VALIGN=\"top\"><td></td>\n"
                                + "<td colspan=\"5\">\n"
                                + "<table  border=\"1\" width=\"92%\" cellspacing=\"0\" cellpadding=\"2\">\n"

                );


                for (int i = 0; i < field.getNoChildren(); i++) {

                    // 97 is 'a', so children 0 to 25 are indexed 'a' to 'z'.
                    char indChar = (char) (97 + i);

                    // past 'z' the index becomes "<block>.<letter>"
                    String value = null;
                    // For example, i = 26 gives '{', so value is 26 / 26 + "." + 'a' = "1.a". i =
                    // 27 gives "1.b" and i = 52 gives "2.a".
                    if (indChar > 'z') {
                        value = new String(i / 26 + "." + (char) ((i % 26) + 97));
                    } else {
                        value = String.valueOf(indChar);
                    }

                    // Children 0, 2, 4 and so on get the darker shade.
                    processField(map, swriter, field.getChildAt(i), (i % 2 == 0), value);
                }

                swriter.write("</table>\n"
                                + "</td>\n"
                                + "</tr>\n");

            }

        } catch (IOException e) {
            e.printStackTrace();
            // After printing, the exception is rethrown unchecked, so a write failure stops the
            // whole output.
            throw new RuntimeException(e);
        }
    }


    private final void processField(DefaultMapper map, FileWriter writer, TypeElement element, boolean even, String index) {

        // The Boolean and the index fill the two slots that this class's format method reads.
        map.map(element, "NODE").format(map, element, writer, new Object[]{new Boolean(even), index});

    }

}
