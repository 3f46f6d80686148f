/*
 * Describes Browser as a JavaBean called "HTML Browser", appending a bound cacheSize property to
 * the descriptors inherited from DocumentBeanInfo.
 */
package ice.iblite;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;

public class BrowserBeanInfo extends DocumentBeanInfo {
    
   /**
    * browserClass is still null while this static initializer runs, so the class is loaded by name
    * and stored in it; a missing class becomes NoClassDefFoundError.
    */
   private static final Class beanClass = BrowserBeanInfo.browserClass != null ? BrowserBeanInfo.browserClass : (BrowserBeanInfo.browserClass = classForName("ice.iblite.Browser"));
   static Class browserClass;

   public BrowserBeanInfo() {
   }

   public PropertyDescriptor[] getPropertyDescriptors() {
      try {
         PropertyDescriptor[] superdpd = super.getPropertyDescriptors();
         PropertyDescriptor[] dpd = new PropertyDescriptor[superdpd.length + 1];
         int i;
         for (i = 0; i < superdpd.length; i++) {
            dpd[i] = superdpd[i];
         }
         // Any failure in building a descriptor, for example a missing getCacheSize or
         // setCacheSize, is rethrown as an Error.
         PropertyDescriptor pd = new PropertyDescriptor("cacheSize", beanClass);
         pd.setBound(true);
         dpd[i] = pd;
         return dpd;
      }
      catch (Exception e) {
         throw new Error(e.toString());
      }
   }
    
   public int getDefaultPropertyIndex() {
      // Index 0 is the first inherited descriptor, since cacheSize is appended last.
      return	0;
   }

   public BeanDescriptor getBeanDescriptor() {
      BeanDescriptor bd = new BeanDescriptor(beanClass, null);
      bd.setDisplayName("HTML Browser");
      return bd;
   }

   static Class classForName(String className) {
      try {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
