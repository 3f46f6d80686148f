/*
 * Base for maps that link chart entities to screen regions. Subclasses record entities by
 * rectangle or polygon and clear them again; point mapping, lookup by location and an entity's
 * position are optional and by default do nothing or return null. The contains helper tests
 * whether one entity is another or one of its ancestors.
 */
package lt.selmera.chart;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

public abstract class HotSpotMap {

    public void mapEntity( ChartEntity entity, Point point ) {}

    public abstract void mapEntity( ChartEntity entity, Rectangle bounds );

    public abstract void mapEntity( ChartEntity entity, Polygon polygon );

    public ChartEntity findEntityAt( Point location ) {
        return null;
    }

    public Point getEntityPosition( ChartEntity entity ) {
        return null;
    }

    public abstract void clearEntity( ChartEntity entity );

    // walks up the parent chain of childEntity looking for entity
    protected boolean contains( ChartEntity entity, ChartEntity childEntity ) {
        boolean debugMode = Stylesheet.debugMode;
        // With debugMode off, childEntity itself is compared first, then each parent in turn,
        // using entity.equals; reaching a null parent returns false. Example: for the chain child,
        // P, null, contains(P, child) tests child, then P, and returns true. entity must be
        // non-null whenever childEntity is non-null.
        ChartEntity current = childEntity;
        boolean checkNull = !debugMode;

        while ( true ) {
            boolean found;
            if ( checkNull ) {
                if ( current != null ) {
                    checkNull = false;
                    continue;
                }
                found = false;
                if ( !debugMode ) {
                    return found;
                }
            } else {
                found = entity.equals( current );
            }

            if ( found ) {
                return true;
            }
            current = current.getParentEntity();
            checkNull = true;
        }
    }
}
