/*
 * Wraps a public reference; equality delegates to it, or to identity when null.
 */
package sama.lang;

public class ReferenceObject{
    public Object ref;
    public boolean equals( Object obj){
        if(ref!=null) return ref.equals(obj);
        else return super.equals(obj);
    }
}
