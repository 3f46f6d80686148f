package sama.lang;

import java.security.Permission;

/**
 * A security manager that allows everything. Installing it changes nothing, but lets
 * callers ask System.getSecurityManager() for checks (checkDelete, ...) that always pass.
 * Subclasses refuse single actions of their own while enabled.
 * <p>
 * On Java 17 System.setSecurityManager only warns; from Java 18 on the JVM needs
 * -Djava.security.manager=allow to install it.
 *
 * @see NoClassLoaderSecurityManager
 */
public class LaxSecurityManager extends SecurityManager
{
  /**
   * Whether a subclass enforces its own refusals.
   */
  protected boolean enabled = true;

  public LaxSecurityManager()
  {
  }

  public void checkPermission(Permission perm)
  {
  }

  public void checkPermission(Permission perm, Object context)
  {
  }
}
