package export1.util.structure;

import java.util.LinkedList;

/**
 Extends the standard Java LinkedList.
 */
public class Structure extends LinkedList{
}
