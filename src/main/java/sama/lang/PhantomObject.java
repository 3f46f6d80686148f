/*
 * An object whose identity is just a stored hash code: it equals anything reporting that same
 * hashCode.
 */
package sama.lang;

public class PhantomObject{
    private int hashCode;
    public PhantomObject( int hashCode){
        this.hashCode=hashCode;
    }
    public int hashCode(){return hashCode;}
    public String hashCodeString(){return Integer.toString(hashCode);}
    public boolean equals( Object obj){
        return obj!=null&&obj.hashCode()==hashCode;
    }
}
