package lt.selmera.chart;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Hashtable;

import lt.selmera.util.ObjectArray;

/**
 * Region hot spots are kept in insertion order. Point entities are kept separately by entity and
 * are never returned by findEntityAt.
 */
public class SimpleHotSpotMap extends HotSpotMap {

	/**
	 * Map is array of ChartEntities and their locations
	 */
	protected final ObjectArray map=new ObjectArray();
	private final Hashtable entityPositions=new Hashtable();

	/**
	 * HotSpot associates a ChartEntity with a rectangular or polygonal
	 * area.
	 */
	public static class HotSpot {
		public ChartEntity entity;
		public Rectangle rectangle;
		public Polygon polygon;

		/**
		 * The rectangle is copied, so later changes to the caller's rectangle do not move the hot
		 * spot. The polygon below is stored as given.
		 */
		public HotSpot(ChartEntity ent,Rectangle rect) {
			entity=ent;
			rectangle=new Rectangle(rect);
		}

		public HotSpot(ChartEntity ent,Polygon poly) {
			entity=ent;
			polygon=poly;
		}

		/**
		 * A polygon takes precedence. A hot spot built from a rectangle has no polygon, so it
		 * falls through to the rectangle.
		 */
		public boolean contains(Point p) {
			if (polygon!=null) {
				return polygon.contains(p);
			} else {
				return rectangle.contains(p);
			}
		}

	}

	/**
	 * Clear all region-entity association belonging to an entity
	 */
	public void clearEntity(ChartEntity entity) {
		HotSpot hs;
		// Iterating backwards keeps the indexes still to be visited valid after removeElementAt.
		for (int i=map.size()-1;i>=0;i--) {
			hs=(HotSpot)map.elementAt(i);
			if (contains(entity, hs.entity)) {
				map.removeElementAt(i);
				// The entity's point position, if any, is dropped together with its regions.
				entityPositions.remove(hs.entity);
			}
		}
	}

	protected void mapEntity(ChartEntity entity,HotSpot hotspot) {
		map.addElement(hotspot);
	}

	/**
	 * Add a region defined by a polygon
	 */
	public void mapEntity(ChartEntity entity,Polygon polygon) {
		mapEntity(entity, new HotSpot(entity,polygon));
	}

	/**
	 * Add a region defined by a rectangle
	 */
	public void mapEntity(ChartEntity entity,Rectangle rectangle) {
		mapEntity(entity, new HotSpot(entity,rectangle));
	}

	/**
	 * Add a point entity
	 */
	public void mapEntity(ChartEntity entity,Point point) {
		entityPositions.put(entity,new Point(point));
	}

	/**
	 * Find the current location of a point entity
	 */
	public Point getEntityPosition(ChartEntity entity) {
		return (Point)entityPositions.get(entity);
	}

	/**
	 * Search all map from end to start.
	 * Returns first found entity that has hot spot containing given coordinates.
	 */
	public ChartEntity findEntityAt(Point point) {
		HotSpot hs;
		// Scanning from the end gives the most recently mapped hot spot priority where regions
		// overlap.
		for (int i=map.size()-1;i>=0;i--) {
			hs=(HotSpot)map.elementAt(i);
			if (hs.contains(point) ) {
				return hs.entity;
			}
		}
		return null;
	}
}
