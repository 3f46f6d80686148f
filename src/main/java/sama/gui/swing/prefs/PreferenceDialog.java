/*
 * Shows a preferences dialog with a tree on the left and a card panel on the right, both built
 * from the application's editable preference groups and their editable preferences. Groups become
 * bold tree nodes, and each preference becomes a leaf with a bullet icon and a card keyed
 * "group+preference". Showing the dialog gives every panel a fresh copy of its preferences, so
 * edits stay off the live objects, and hiding it clears those copies. OK copies each changed
 * panel's preferences back into its group, applies them after the dialog is hidden, and saves once
 * if anything changed.
 */
package sama.gui.swing.prefs;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import sama.gui.BetterInsets;
import sama.gui.GridBagger;
import sama.gui.swing.Application;
import sama.image.ImageResourceLoader;

public class PreferenceDialog extends JDialog {
    private Application application;
    /**
     * Static so every dialog shares one icon, which is loaded by the first dialog built.
     */
    private static ImageIcon bulletIcon = null;

    public PreferenceDialog(Application app) {
	this.application = app;
	initialise();
    }

    private void initialise() {
	if (bulletIcon == null) {
	    bulletIcon = new ImageIcon(ImageResourceLoader.getImage("/resources/icons/SmallSphere10.gif"));
	}

	getContentPane().setLayout(new GridBagLayout());
	GridBagger gb = new GridBagger(new BetterInsets(5));

	// Create the tree/model
	DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
	DefaultTreeModel treeModel = new DefaultTreeModel(root);

	// Only editable groups get a node, so gi counts just those and ends up as the number of
	// top-level rows.
	Enumeration groups = application.getPreferenceGroups();
	TreePath tp = null;
	int gi = 0;
	while (groups.hasMoreElements()) {
	    PreferenceGroup g = (PreferenceGroup)groups.nextElement();
	    if (g.isEditable()) {
		DefaultMutableTreeNode gn = new DefaultMutableTreeNode(g.getName());
		treeModel.insertNodeInto(gn, root, gi++);
		for(int i=0; i < g.getPreferenceCount(); i++) {
		    Preferences p = g.getPreferencesAt(i);
		    if (p.isEditable()) {
			DefaultMutableTreeNode pn = new DefaultMutableTreeNode(p.getName());
			treeModel.insertNodeInto(pn, gn, gn.getChildCount());
			// Records root→group→preference for the first editable leaf found, so it can serve as
			// the default selection; it stays null if no preference is editable.
			if (tp == null) { // Initial path
			    TreeNode[] nodes = {root,gn,pn};
			    tp = new TreePath(nodes);
			}
		    }
		}
	    }
	}
	// Final copy so the anonymous listener below can reach it.
	final TreePath firstPath = tp;

	final JTree tree = new JTree(treeModel);
	tree.setBorder(new EtchedBorder());
	tree.setRootVisible(false);
	tree.setShowsRootHandles(true);
	tree.setMinimumSize(new Dimension(150, 300));
	tree.setPreferredSize(tree.getMinimumSize());
	// With the root hidden and all groups collapsed, rows 0 to gi-1 are the group rows; expanding
	// from the last one backwards keeps the lower row numbers still to be expanded in place, which
	// a forward loop would shift.
	for (int i=gi-1; i >= 0; i--) {
	    tree.expandRow(i);
	}

	tree.setCellRenderer(new TreeRenderer(tree));
	// This selection is made before the selection listener exists, so it fires no card switch; the
	// card layout already shows its first added card, which belongs to this same preference.
	if (firstPath != null) {
	    tree.setSelectionPath(firstPath);
	}

	/* ******** ADD TREE ************ */
	JScrollPane sp = new JScrollPane(tree,
		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
		JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	sp.setBorder(new EtchedBorder());
	gb.addTo(getContentPane(), 0, 0, 1, 3,
		GridBagConstraints.WEST, GridBagConstraints.VERTICAL, sp);
	GridBagger.setWeights(getContentPane(), 0.0, 0.1, tree);

	// Add the Cancel and OK buttons
	Box box = new Box(BoxLayout.X_AXIS);
	final JButton cancelButton = new JButton("Cancel");
	final JButton okButton = new JButton("OK");
	getRootPane().setDefaultButton(okButton);
	box.add(cancelButton);
	box.add(okButton);
	// Asks each panel whether it changed and, if so, takes the panel's preferences object and
	// swaps it into the group by name.
	okButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
			Enumeration grp = application.getPreferenceGroups();
			Vector changedPrefs = new Vector();
			boolean isChanged = false;
			while (grp.hasMoreElements()) {
			    PreferenceGroup g = (PreferenceGroup)grp.nextElement();
			    if (g.isEditable()) {
				for (int i=0; i<g.getPreferenceCount(); i++) {
				    Preferences p = g.getPreferencesAt(i);
				    if (p.isEditable()) {
					PreferencePanel pp = p.getPreferencePanel();
					if (pp.isChanged()) {
					    p = pp.getPreferences();
					    g.updatePreferences(p);
					    isChanged = true;
					    changedPrefs.addElement(p);
					}
				    }
				}
			    }
			}
			// Hides before applying; the overridden hide() nulls each panel's preferences, which
			// is why they were read out above.
			setVisible(false);
			Enumeration changedPreferences = changedPrefs.elements();
			while (changedPreferences.hasMoreElements()) {
			    ((Preferences)changedPreferences.nextElement()).apply(application);
			}
			changedPrefs.removeAllElements();
			// Saves only when at least one panel reported a change.
			if (isChanged) application.savePreferences();
		    }
		});
	cancelButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
			setVisible(false);
		    }
		});
	gb.addEastTo(getContentPane(), 2, 2, box);

	CardLayout prefPanelLayout = new CardLayout();
	final JPanel prefPanel = new JPanel(prefPanelLayout);

	/* ######## ADD PREFERENCE PANEL */
	gb.addTo(getContentPane(), 2, 0, 1, 1,
		GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, prefPanel);
	GridBagger.setWeights(getContentPane(), 1.0, 1.0, prefPanel);

	/* ######## Create the preference windows and add them to the panel ######## */
	groups = application.getPreferenceGroups();
	while (groups.hasMoreElements()) {
	    PreferenceGroup g = (PreferenceGroup)groups.nextElement();
	    if (g.isEditable()) {
		for (int i=0; i<g.getPreferenceCount(); i++) {
		    Preferences p = g.getPreferencesAt(i);
		    if (p.isEditable()) {
			PreferencePanel pPanel = p.getPreferencePanel();
			JPanel pN = new JPanel(new BorderLayout());
			pN.add(pPanel, "North");
			// The card key joins group and preference names with "+", the same string the
			// selection listener builds from the tree path.
			prefPanel.add(pN, g.getName()+"+"+p.getName());
		    }
		}
	    }
	}

	tree.addTreeSelectionListener(new TreeSelectionListener() {
		    public void valueChanged(TreeSelectionEvent evt) {
			TreePath path = tree.getSelectionPath();
			if (path != null) {
			    // A path of three parts is root, group, preference; selecting a group node leaves
			    // the current card showing.
			    if (path.getPathCount() == 3) {
				prefPanelLayout.show(prefPanel,
					path.getPathComponent(1)+"+"+path.getPathComponent(2));
			    }
			}
			else {
			    // An emptied selection is put back on the first preference; if firstPath is null,
			    // this simply clears it again.
			    tree.setSelectionPath(firstPath);
			}
		    }
		});

	pack();
	Dimension size = getSize();
	// Grows the packed height by one pixel, so a packed 400x300 dialog becomes 400x301.
	size.height++;
	setSize(size);
    }

    /**
     * Refuses to shrink below the preferred size: a request of 200x100 with a preferred 500x350
     * becomes 500x350, while larger requests pass through.
     */
    public void reshape(int x, int y, int width, int height) {
	Dimension prefSize = getPreferredSize();
	width = Math.max(width, prefSize.width);
	height = Math.max(height, prefSize.height);
	super.reshape(x, y, width, height);
    }

    /**
     * Loads every editable panel with a new copy before the window appears, so Cancel just hides
     * and drops the edits.
     */
    public void show() {
	setPanelPreferences();
	super.show();
    }
    /**
     * Hides first, then detaches the copies from every editable panel.
     */
    public void hide() {
	super.hide();
	clearPanelPreferences();
    }

    private void setPanelPreferences() {
	Enumeration groups = application.getPreferenceGroups();
	while (groups.hasMoreElements()) {
	    PreferenceGroup g = (PreferenceGroup)groups.nextElement();
	    if (g.isEditable()) {
		for (int i=0; i<g.getPreferenceCount(); i++) {
		    Preferences p = g.getPreferencesAt(i);
		    if (p.isEditable()) {
			PreferencePanel pPanel = p.getPreferencePanel();
			pPanel.setPreferences(p.newCopy());
		    }
		}
	    }
	}
    }

    private void clearPanelPreferences() {
	Enumeration groups = application.getPreferenceGroups();
	while (groups.hasMoreElements()) {
	    PreferenceGroup g = (PreferenceGroup)groups.nextElement();
	    if (g.isEditable()) {
		for (int i=0; i<g.getPreferenceCount(); i++) {
		    Preferences p = g.getPreferencesAt(i);
		    if (p.isEditable()) {
			PreferencePanel pPanel = p.getPreferencePanel();
			pPanel.setPreferences(null);
		    }
		}
	    }
	}
    }

    // CELL-RENDERER
    private class TreeRenderer extends DefaultTreeCellRenderer implements TreeCellRenderer {
	Font bold, plain;
	protected LookAndFeel lnf;

	TreeRenderer(JTree tree) {
	    setColors(tree);
	}

	private void setColors(JTree tree) {
	    lnf = UIManager.getLookAndFeel();
	    tree.getFont();
	    plain = new Font("Sans Serif", Font.PLAIN, 10);
	    bold = new Font("Sans Serif", Font.BOLD, 10);
	    setTextSelectionColor(UIManager.getColor("Tree.selectionForeground"));
	    setTextNonSelectionColor(UIManager.getColor("Tree.textForeground"));
	    setBackgroundSelectionColor(UIManager.getColor("Tree.selectionBackground"));
	    setBackgroundNonSelectionColor(UIManager.getColor("Tree.textBackground"));
	    setBorderSelectionColor(UIManager.getColor("Tree.selectionBorderColor"));
	}

	public Component getTreeCellRendererComponent(JTree tree,
		Object value,
		boolean selected,
		boolean expanded,
		boolean leaf,
		int row,
		boolean hasFocus) {

	    // Rereads the colours whenever the look and feel has changed since they were last set.
	    if (lnf != UIManager.getLookAndFeel()) {
		setColors(tree);
	    }
	    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
	    Icon icon = null;
	    // Leaves are preferences, shown plain with the bullet; group nodes are bold with no icon.
	    if (leaf) {
		setFont(plain);
		icon = PreferenceDialog.bulletIcon;
	    }
	    else {
		setFont(bold);
	    }
	    // A disabled tree draws its disabled icon, so the bullet goes there instead.
	    if (!tree.isEnabled()) {
		setDisabledIcon(icon);
	    }
	    else {
		setIcon(icon);
	    }
	    return this;
	}
    }
}
