package ice.iblite;

/**
 * The thread group the threads of one applet code base run in, so they can be stopped together.
 */
class BrowserAppletThreadGroup extends ThreadGroup {
    BrowserAppletThreadGroup(String name) {
        super(name);
    }
}
