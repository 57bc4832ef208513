/*
 * Stand-in for GeoTools' org.geotools.geometry.jts.JTS, which Maven Central does not serve. It holds
 * only the members SpatialUtil calls; the transforms are Apache SIS MathTransforms.
 */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

public final class JTS {

    private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();

    private JTS() {

    }

    /**
     * Transforms the x/y of source into dest, or into a new Coordinate when dest is null.
     */
    public static Coordinate transform(Coordinate source, Coordinate dest, MathTransform transform)
            throws TransformException {
        double[] point = new double[] {source.x, source.y};
        transform.transform(point, 0, point, 0, 1);
        if (dest == null) {
            dest = new Coordinate();
        }
        dest.x = point[0];
        dest.y = point[1];
        return dest;
    }

    /**
     * A copy of the geometry with every coordinate transformed; an empty geometry stays empty.
     */
    public static Geometry transform(Geometry geometry, MathTransform transform)
            throws TransformException {
        Geometry target = (Geometry) geometry.clone();
        // The clone holds its own Coordinate objects, so they are transformed in place.
        for (Coordinate coord : target.getCoordinates()) {
            transform(coord, coord, transform);
        }
        target.geometryChanged();
        return target;
    }

    public static Polygon toGeometry(Envelope envelope) {
        Coordinate[] coords = new Coordinate[] {
                new Coordinate(envelope.getMinX(), envelope.getMinY()),
                new Coordinate(envelope.getMinX(), envelope.getMaxY()),
                new Coordinate(envelope.getMaxX(), envelope.getMaxY()),
                new Coordinate(envelope.getMaxX(), envelope.getMinY()),
                new Coordinate(envelope.getMinX(), envelope.getMinY())};
        return GEOMETRY_FACTORY.createPolygon(coords);
    }
}
