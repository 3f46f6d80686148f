package sama.gui.swing.plot;

public class Plugin {

	final private String name;
	/**
	 * A new plugin counts as selected until setUse(false) is called.
	 */
	private boolean use = true;

	public Plugin(final String name) {
		super();
		this.name = name;
	}

	final protected String getName() {
		return name;
	}

	final protected void setUse(final boolean use) {
		this.use = use;
	}

	/**
	 * Returns whether plugin is selected to be used
	 * 
	 * @return boolean
	 */
	final public boolean isUse() {
		return use;
	}

}
