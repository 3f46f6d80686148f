/*
 * Registers this IntegerS1-based flag type with Hdf in the static block, paired with IntegerS1's
 * HDF data type. The boolean constructor stores true as -1 and false as 0.
 */
package synerio.types;

import sama.dataset.types.IntegerS1;
import sama.hdf.Hdf;

public class BooleanFlag extends IntegerS1
{   
   // Force HDF int type and store reference
   static Class booleanFlagClass;
   static Class integerS1Class;
   static {
      try
      {
         // Both cache fields are still null when this runs, so each class is looked up by name
         // here. A failed lookup surfaces from classForName as NoClassDefFoundError, and the catch
         // below then skips registration.
         Hdf.addHdfDataType(
            booleanFlagClass == null ? 
               (booleanFlagClass =
                  classForName("synerio.types.BooleanFlag")) :
                  booleanFlagClass
            ,
            Hdf.hdfDataType(
               integerS1Class == null ? 
                  (integerS1Class =
                     classForName("sama.dataset.types.IntegerS1")) :
                     integerS1Class
            )
         );
      }
      catch (NoClassDefFoundError e)
      {
         // Do nothing so we don't crash :
         // Hdf support just won't happen.
      }
   }

   public BooleanFlag()
   {
      super();
   }

   public BooleanFlag(byte[] b)
   {
      super(b, 0, b.length);
   }

   public BooleanFlag(byte[] b, int off, int len)
   {
      super(b, off, len);
   }

   public BooleanFlag(byte b)
   {
      super(b);
   }

   public BooleanFlag(int n)
   {
      super(n);
   }

   public BooleanFlag(boolean b) { super(b ? -1 : 0); }

   static Class classForName(String s)
   {
      try {
         return Class.forName(s);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
