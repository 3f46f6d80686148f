/*
 * Declares no members, so implementers have nothing to supply.
 */
package sama.util;

public interface ResourceMarker {
}
