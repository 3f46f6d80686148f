package sama.gui.swing;

import javax.swing.tree.TreeModel;

/*****************************************************************************
 * Defines the requirements for a tree model that also
 * supplies table columns.
 *
**/

public interface TreeTableModel extends TreeModel {


   /**
    * Returns the number of columns of information tracked by this
    * model.
   **/
   public int getColumnCount();


   /**
    * Returns the name for column <I>columnIndex</I>.
   **/
   public String getColumnName(int columnIndex);


   /**
    * Returns the type of column <I>columnIndex</I>.
   **/
   public Class getColumnClass(int columnIndex);


   /**
    * Returns the value for the node <I>node</I>,
    * at column number <I>columnIndex</I>.
   **/
   public Object getValueAt(Object node, int columnIndex);


   /**
    * Indicates whether the value for node <I>node</I>,
    * at column number <I>columnIndex</I> is editable.
   **/
   public boolean isCellEditable(Object node, int columnIndex);   


   /**
    * Sets the value for node <I>node</I>,
    * at column number <I>columnIndex</I>.
   **/
   public void setValueAt(Object aValue, Object node, int columnIndex);

}
