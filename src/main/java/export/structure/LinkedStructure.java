package export.structure;

import java.util.LinkedList;

/** Linked list base structure for data objects.
 */

public class LinkedStructure extends LinkedList { 
}
