/*
 * Builds a form where a name and a space-separated arithmetic expression are entered; the add
 * button resolves each token that is neither a symbol nor a number against the graph manager's
 * variable list, builds an ExpressionVariable from the matches and hands it to the graph manager.
 * The typed text reaches addAction only through the cached name and expression strings, which are
 * refreshed when a text field loses focus and after a successful add. The constructor lays out the
 * components and then calls setAction to attach the listeners.
 */
package sama.gui.swing.plot.variable;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;

import sama.gui.GridBagger;
import sama.gui.LightweightLabel;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.Variable;
import sama.gui.swing.plot.VariableCreationPanel;

public final class ExpressionVariablePanel extends VariableCreationPanel
{
    private final JList availList = new JList();
    private final JTextField expresTextField = new JTextField(30);
    private final JLabel expressionLabel = new JLabel("Expression");
    private final JTextField nameTextField = new JTextField(30);
    private final JLabel nameLabel = new JLabel("Name");
    private final JButton addButton = new JButton("Add ");
    // current expression value
    private String expression = "";
    // current name
    private String name = "";

    /**
     * Kept so addAction can register the finished variable; the same manager is also passed to the
     * superclass.
     */
    private final GraphManager graphManager;

    public ExpressionVariablePanel(GraphManager graphManager)
    {
        // use a Pane Title
        super("Combine Data", graphManager);

        this.graphManager = graphManager;

        // set the layout
        setLayout(new GridBagLayout());

        // Create the name and expression panel
        JPanel textPanel = new JPanel(new GridBagLayout());
        // These insets give every cell added through this helper a small uniform gap.
        GridBagger gb = new GridBagger(new Insets(2, 3, 2, 3));

        // add the components
        // Name textfield
        gb.addEastTo(textPanel, 0, 0, 1, 1, nameLabel);
        gb.addEastTo(textPanel, 1, 0, 1, 1, nameTextField);
        // Expression textfield
        gb.addEastTo(textPanel, 0, 1, 1, 1, expressionLabel);
        gb.addEastTo(textPanel, 1, 1, 1, 1, expresTextField);

        // Only the two text fields get horizontal weight, so the labels keep their width while the
        // fields stretch.
        GridBagger.setWeights(textPanel, 1, 0, nameTextField);
        GridBagger.setWeights(textPanel, 1, 0, expresTextField);

        // A minimum size equal to the preferred size stops GridBagLayout from collapsing the
        // fields when the panel is too small for their preferred width.
        expresTextField.setMinimumSize(expresTextField.getPreferredSize());
        nameTextField.setMinimumSize(nameTextField.getPreferredSize());

        // addAction looks up variable names through this model, so it sees every variable the
        // graph manager currently holds.
        availList.setModel(graphManager.getVariableList());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(addButton);

        JPanel midPanel = new JPanel(new GridLayout(0, 1));
        String text = "Type an expression to transform or combine the values of one\n"+
          "or more variables\n " +
          "\n" +
          "Give the expression a Name so it may be displayed on a graph,\n"+
          "or referred to in other expressions.\n" +
          "An expression can contain the following Mathematical symbols + - * / \n"+
          "and may use brackets ( ) for ordering operations.\n" +
          " \n" +
          "NOTE there must be spaces between all variable names, \n" +
          "mathematical symbols and brackets\n";
        LightweightLabel label = new LightweightLabel(text);
        midPanel.add(label);
        // The text panel fills row 0 and the help text fills row 1; only the help text takes
        // vertical weight, which pushes the button panel into the bottom-right cell.
        gb.addFillTo(this, 0, 0, 2, 1, textPanel);
        gb.addFillTo(this, 0, 1, 2, 1, midPanel);
        gb.addTo(this, 1, 2, GridBagConstraints.SOUTHEAST, buttonPanel);

        GridBagger.setWeights(this, 1, 0, textPanel);
        GridBagger.setWeights(this, 1, 1, midPanel);
        GridBagger.setWeights(this, 0, 1, buttonPanel);

        setAction();
    }

    private final void setAction()
    {
        addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addAction();
            }
        });
        nameTextField.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
            }
            public void focusLost(FocusEvent e)
            {
                nameChanged();
            }
        });
        expresTextField.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
            }
            public void focusLost(FocusEvent e)
            {
                expressionChanged();
            }
        });
    }

    /**
     * Validates the cached name, resolves the variables the expression refers to, builds the
     * variable and clears the form; every failure shows a warning and returns without adding
     * anything.
     */
    private final void addAction()
    {
     // check for a name
        if (name.length() == 0)
        {
            JOptionPane.showMessageDialog(this,
            "Variable name can not be empty",
            "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Expressions are split on whitespace, so a name containing a space could never be matched
        // as a single token in a later expression.
        if (name.indexOf(" ") != -1)
        {
            JOptionPane.showMessageDialog(this,
            "Variable name can not contain any spaces",
            "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // create an expression
        StringTokenizer tokeniser = new StringTokenizer(expression);
        // array to hold variables
        Variable[] variables = new Variable[tokeniser.countTokens()];
        // get the variable name
        ListModel temp = availList.getModel();
        // The array is sized by the total token count, an upper bound: "a * ( b + 2 )" has 7
        // tokens but fills only 2 slots, with count ending at 2.
        int size = temp.getSize();
        int count = 0;
        while (tokeniser.hasMoreTokens())
        {
            // get the name
            String name = tokeniser.nextToken();
            // Operators and brackets are not variables and are skipped.
            if (name.equals("(") ||
              name.equals(")") ||
              name.equals("*") ||
              name.equals("/") ||
              name.equals("+") ||
              name.equals("-"))
            {
               continue;
            }
            else
            {
               try
               {
                  // Tokens that parse as numbers are literals; only a parse failure leads to a
                  // name lookup.
                  Double.parseDouble(name);
               }
               catch (NumberFormatException e)
               {
                  Variable tempVariable = null;
                  // The loop does not stop at the first match, so if two variables share a name
                  // the last one in the list is used.
                  for (int i = 0; i < size; i++)
                  {
                     if (name.equals(((Variable)temp.
                       getElementAt(i)).getName()))
                        tempVariable = (Variable) temp.getElementAt(i);
                  }
                  // A name that appears twice in the expression is stored twice; the evaluator
                  // still finds it by name.
                  if (tempVariable != null)
                     variables[count++] = tempVariable;
                  else
                  {
                     JOptionPane.showMessageDialog(this,
                     "Unknown Variable " + name,
                     "Warning", JOptionPane.WARNING_MESSAGE);
                     return;
                  }
               }
            }
       }
       // Trims the array to the filled slots. With no variable names, as in "1 + 2", it is empty,
       // and the constructor's access to the first variable throws, which the catch below reports.
       Variable[] expressionVariables = new Variable[count];
       System.arraycopy(variables, 0, expressionVariables, 0, count);
       ExpressionVariable var = null;
       // construct the plot
       try
       {
          // All values are computed here, once, from the current data of the referenced variables.
          var = new ExpressionVariable(name, expression,
            expressionVariables);
       }
       catch (Exception e)
       {
          JOptionPane.showMessageDialog(this,
            "Error creating Expression Variable =- " + e.getMessage(),
             "Warning", JOptionPane.WARNING_MESSAGE);
          return;
       }
       // add the new variables to the variable Manager
       graphManager.addVariable(var);
       // empty textfields
       nameTextField.setText("");
       expresTextField.setText("");
       // Calling setText fires no focus event, so the caches are refreshed explicitly; otherwise
       // the old name and expression would stay cached and a second click would add them again.
       nameChanged();
       expressionChanged();
    }

    /**
     * Would be called when text in textfield has been changed.
     */
    private final void expressionChanged()
    {
        // The null check applies only to the expression; name starts as an empty string and is
        // always set from the text field.
        if ((expression!=null) && (expression.equals(expresTextField.getText())))
            return;
        expression = expresTextField.getText();
    }

    private final void nameChanged()
    {
        if (name.equals(nameTextField.getText()))
            return;
        name = nameTextField.getText();
    }

    public Variable getVariable() throws IllegalArgumentException
    {
       return null;
    }
}
