/*
 * Describes the browser component to JavaBeans tools: its icons, five properties and whether each
 * fires change events, the default property and a display name. The browser class is resolved by
 * name once, during class initialization, and every descriptor is built against it.
 */
package ice.iblite;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ICEBrowserBeanInfo extends SimpleBeanInfo {
    // Browser class, looked up once and cached
    private static final Class browserClass = ICEBrowserBeanInfo.cachedBrowserClass != null ?
            ICEBrowserBeanInfo.cachedBrowserClass : (ICEBrowserBeanInfo.cachedBrowserClass = loadClass("ice.iblite.ICEBrowser"));

    /**
     * Any kind other than the three tested, including the colour 32x32 kind, falls through to the
     * colour 32x32 image.
     */
    public Image getIcon(int iconKind) {
        if (iconKind == BeanInfo.ICON_COLOR_16x16)
            return loadImage("ibicon16.gif");
        else if(iconKind == BeanInfo.ICON_MONO_16x16)
            return loadImage("ibicon16s.gif");
        else if(iconKind == BeanInfo.ICON_MONO_32x32)
            return loadImage("ibicon32s.gif");
        else
            return loadImage("ibicon32.gif");
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // Each descriptor needs matching get or is and set methods on the browser class; a
            // missing one throws IntrospectionException, which is rethrown below as an Error.
            PropertyDescriptor _currentLocation = new PropertyDescriptor("currentLocation", browserClass);
            PropertyDescriptor _visibleControl = new PropertyDescriptor("visibleControl", browserClass);
            PropertyDescriptor _visibleStatus = new PropertyDescriptor("visibleStatus", browserClass);
            PropertyDescriptor _version = new PropertyDescriptor("version", browserClass);
            PropertyDescriptor _name = new PropertyDescriptor("name", browserClass);
            _currentLocation.setBound(true);
            _visibleControl.setBound(true);
            _visibleStatus.setBound(true);
            _version.setBound(false);
            PropertyDescriptor[] rv = { _currentLocation, _visibleControl, _visibleStatus, _version, _name};
            return rv;
        } catch (Exception ex) {
            throw new Error(ex.toString());
        }
    }

    public int getDefaultPropertyIndex() {
        // Index 0 is currentLocation in the array built by getPropertyDescriptors, so both must be
        // reordered together.
        return 0;
    }

    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor descriptor = new BeanDescriptor(browserClass, null);
        descriptor.setDisplayName("ICE Browser");
        return descriptor;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrown as an unchecked Error so the static initializer above can call this without
            // a try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class cachedBrowserClass;
}
