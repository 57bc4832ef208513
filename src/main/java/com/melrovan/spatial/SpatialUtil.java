/*
 * Static helpers for JTS geometries tagged with EPSG SRIDs. They build points, lines and extent
 * boxes, convert to and from EWKT text, and reproject through GeoTools, with CRS and MathTransform
 * lookups cached on first use. They also split polygons that cross the antimeridian into parts
 * that fit the 4326 longitude range. get4326SafePolygon drives that path: it wraps longitudes or
 * reprojects to 4326, tests the shape against the meridian and antimeridian lines, splits it
 * either by noding and polygonizing or with a hemisphere coordinate filter, moves parts back into
 * -180..180, and merges them in processPolygons. Several methods change the geometry passed in
 * rather than a copy.
 */
package com.melrovan.spatial;

import com.melrovan.spatial.filter.AntimeridianBothHemisphereCoordinateFilter;
import com.melrovan.spatial.filter.FixFormerlyPolarCoordinateFilter;
import com.melrovan.spatial.filter.TranslatorCoordinateFilter;
import com.vividsolutions.jts.densify.Densifier;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;
import com.vividsolutions.jts.geom.CoordinateList;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineSegment;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;
import com.vividsolutions.jts.operation.polygonize.Polygonizer;
import com.vividsolutions.jts.precision.GeometryPrecisionReducer;
import com.vividsolutions.jts.simplify.TopologyPreservingSimplifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.metadata.extent.GeographicBoundingBox;
import org.opengis.metadata.extent.GeographicExtent;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpatialUtil {

    private static final Logger LOG = LoggerFactory.getLogger(SpatialUtil.class);

    /**
     * One shared reader and one shared writer serve every parseEWKT and toEWKT call.
     */
    private static WKTReader WKT_READER = new WKTReader();
    private static WKTWriter WKT_WRITER = new WKTWriter();

    public static AtomicInteger topologyExceptionCount = new AtomicInteger();

    // scale of 1e9: coordinates are kept to nine decimal places
    private static final GeometryPrecisionReducer GEOMETRY_PRECISION_REDUCER_SAND_GRAIN = createPointwiseGeometryReducer(new PrecisionModel(1000000000));

    /**
     * EPSG codes are decoded as "EPSG:<code>". 4326 is longitude/latitude in degrees and 3857 is
     * Web Mercator in metres.
     */
    public static final int WGS84_EPSG = 4326;
    public static final int AK_ALBERS_EPSG = 3338;
    public static final int POLAR_ALASKA_EPSG = 3572;
    public static final int WEB_MERCATOR_EPSG = 3857;

    /**
     * Holds one floating-precision factory per SRID, created on first request, so every geometry
     * made for an SRID shares a factory.
     */
    private static final Map<Integer, GeometryFactory> geomFactories = new HashMap<Integer, GeometryFactory>();

    /**
     * Cache of decoded CRS objects keyed by EPSG code. Entries are filled by getCrs and never
     * removed.
     */
    private static Map<Integer, CoordinateReferenceSystem> CRS_MAP = new HashMap<Integer, CoordinateReferenceSystem>();

    /**
     * Two-level cache of transforms: the outer key is the source EPSG code and the inner key is
     * the target EPSG code.
     */
    private static Map<Integer, Map<Integer, MathTransform>> TRANSFORMS = new HashMap<Integer, Map<Integer, MathTransform>>();

    /**
     * Must follow geomFactories, because getExtentPolygon reads that map while the class is being
     * initialised.
     */
    public static final Polygon GLOBAL_EXTENT_POLYGON =
            getExtentPolygon(WGS84_EPSG, -180, -90, 180, 90);

    /**
     * A square 8,000,000 units wide centred on the 3572 origin, the same point used as
     * NORTH_POLE_3572.
     */
    public static final Polygon NORTHERN_HEMISPHERE_POLYGON =
            getExtentPolygon(POLAR_ALASKA_EPSG, -4000000, -4000000, 4000000, 4000000);

    public static final Polygon WESTERN_4326_POLYGON =
            getExtentPolygon(WGS84_EPSG, -180, -90, 0, 90);

    public static final Polygon EASTERN_4326_POLYGON =
            getExtentPolygon(WGS84_EPSG, 0, -90, 180, 90);

    /**
     * Densifying with a 10-unit limit gives the hemisphere boxes vertices at least every 10
     * degrees. Each 180-unit edge becomes 18 segments, so reprojection can bend the edges instead
     * of keeping just the corners.
     */
    public static final Polygon DENSIFIED_WESTERN_4326_POLYGON =
            (Polygon) Densifier.densify(WESTERN_4326_POLYGON, 10);

    public static final Polygon DENSIFIED_EASTERN_4326_POLYGON =
            (Polygon) Densifier.densify(EASTERN_4326_POLYGON, 10);

    /**
     * Reference lines at x = 0, -180 and 180. get4326SafePolygon tests polygons against these
     * three and splits along the two antimeridians.
     */
    public static final LineString MERIDIAN_4326 = getLineString(WGS84_EPSG, 0, -90, 0, 90);

    public static final LineString NEGATIVE_ANTIMERIDIAN_4326 = getLineString(WGS84_EPSG, -180, -90, -180, 90);

    public static final LineString POSITIVE_ANTIMERIDIAN_4326 = getLineString(WGS84_EPSG, 180, -90, 180, 90);

    public static final LineString TOP_EDGE_4326 = getLineString(WGS84_EPSG, -180, 90, 180, 90);

    public static final LineString BOTTOM_EDGE_4326 = getLineString(WGS84_EPSG, -180, -90, 180, -90);

    /**
     * get4326SafePolygon treats a 3572 polygon that contains this origin as enclosing the pole.
     */
    public static final Point NORTH_POLE_3572 = getPoint(POLAR_ALASKA_EPSG, 0, 0);

    /**
     * transformGeometry skips densification only when both the source and the target SRID are in
     * this list.
     */
    public static final Collection<Integer> NON_DENSIFY_SRIDS =
            Arrays.asList(WGS84_EPSG, WEB_MERCATOR_EPSG);

    public static final Collection<Integer> POLAR_SRIDS =
            Arrays.asList(3031, 3413, 3571, POLAR_ALASKA_EPSG, 3573, 3574, 3575, 3576, 3995, 9810);

    /**
     * All members are static, so no instances are made.
     */
    private SpatialUtil() {

    }

    private static GeometryPrecisionReducer createPointwiseGeometryReducer(PrecisionModel pm) {
        return new GeometryPrecisionReducer(pm);
    }

    /**
     * Decodes with longitude-first axis order, so x is longitude in 4326 everywhere in this class.
     * Each code is decoded once. An unknown code throws before anything is cached.
     */
    private static CoordinateReferenceSystem getCrs(int epsg) throws NoSuchAuthorityCodeException, FactoryException {

        if (CRS_MAP.get(epsg) == null) {
            CRS_MAP.put(epsg, CRS.decode("EPSG:" + epsg, true));
        }

        return CRS_MAP.get(epsg);
    }

    /**
     * Looks up the source map, creating it if needed, then returns a cached transform or finds one
     * from the two cached CRS objects and stores it. Repeat calls for the same pair return the
     * same MathTransform.
     */
    private static MathTransform getTransform(int fromEpsg, int toEpsg) throws NoSuchAuthorityCodeException, FactoryException {
        Map<Integer, MathTransform> toEpsgs = TRANSFORMS.get(fromEpsg);

        if (toEpsgs == null) {
            toEpsgs = new HashMap<Integer, MathTransform>();
            TRANSFORMS.put(fromEpsg, toEpsgs);
        }

        if (toEpsgs.get(toEpsg) != null) {
            return toEpsgs.get(toEpsg);
        }

        CoordinateReferenceSystem sourceCRS = getCrs(fromEpsg);
        CoordinateReferenceSystem targetCRS = getCrs(toEpsg);

        MathTransform mathTransform = CRS.findMathTransform(sourceCRS,
                targetCRS);

        toEpsgs.put(toEpsg, mathTransform);
        return mathTransform;
    }

    /**
     * Returns the same factory instance for repeated calls with one SRID. The constants above rely
     * on this during class initialisation.
     */
    public static GeometryFactory getGeometryFactory(int srid) {
        GeometryFactory geomFactory = geomFactories.get(srid);
        if (geomFactories.get(srid) == null) {
            geomFactory =
                    new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), srid);
            geomFactories.put(srid, geomFactory);
        }

        return geomFactory;
    }

    public static Point getPoint(int srid, double x, double y) {
        return getGeometryFactory(srid).createPoint(new Coordinate(x, y));
    }

    public static LineString getLineString(int srid, double x1, double y1, double x2, double y2) {
        GeometryFactory geomFactory = getGeometryFactory(srid);

        Coordinate[] coords = new Coordinate[2];

        coords[0] = new Coordinate(x1, y1);
        coords[1] = new Coordinate(x2, y2);

        return geomFactory.createLineString(coords);
    }

    /**
     * A box whose west bound is east of its east bound crosses the antimeridian and cannot be one
     * 4326 rectangle. It is rebuilt in 3857 as one continuous box instead. Example: west 170, east
     * -170 puts the south-west corner at -190, so the Mercator box runs from x(-190) to x(-170).
     * Ordinary boxes stay in 4326, so callers must read the SRID of the result.
     */
    public static Polygon getExtentPolygonFromLatLngs(double minLng, double minLat, double maxLng,
            double maxLat)
            throws MismatchedDimensionException, TransformException, NoSuchAuthorityCodeException,
            FactoryException {

        if (minLng <= maxLng) {
            return getExtentPolygon(WGS84_EPSG, minLng, minLat, maxLng, maxLat);
        }

        // Only the crossing case needs this, because Web Mercator cannot project latitude ±90.
        minLat = fixPolarLatitude(minLat);
        maxLat = fixPolarLatitude(maxLat);

        // Subtracting 360 puts the western corner west of the eastern one in x, so the envelope
        // spans the 20-degree gap rather than the other 340 degrees.
        Coordinate swWgs84Coord = new Coordinate(minLng - 360, minLat);
        Coordinate neWgs84Coord = new Coordinate(maxLng, maxLat);

        MathTransform mathTransform = getTransform(WGS84_EPSG, WEB_MERCATOR_EPSG);

        Coordinate swWebMercatorCoord = JTS.transform(swWgs84Coord, null, mathTransform);
        Coordinate neWebMercatorCoord = JTS.transform(neWgs84Coord, null, mathTransform);

        // Envelope orders the two corners into min and max itself.
        Envelope webMercatorEnv = new Envelope(swWebMercatorCoord, neWebMercatorCoord);

        Polygon webMercatorPolygon = JTS.toGeometry(webMercatorEnv);
        // The SRID is set so that transformGeometry picks the 3857-to-target transform for this
        // box.
        webMercatorPolygon.setSRID(WEB_MERCATOR_EPSG);

        return webMercatorPolygon;
    }

    /**
     * Nudges a latitude of exactly 90/-90 by 1/10^4 degree toward the equator so that it can be
     * transformed to other projections.
     * 
     * @param lat
     * @return lat that will allow transforms to work.
     */
    private static double fixPolarLatitude(double lat) {
        // -90 becomes -90 - (-1/10000) = -89.9999. Any latitude not exactly ±90 is returned
        // unchanged.
        return Math.abs(lat) == 90 ? lat - (Math.signum(lat) / 10000) : lat;
    }

    /**
     * The ring goes (minX,minY) → (minX,maxY) → (maxX,maxY) → (maxX,minY) and repeats the first
     * point, because a LinearRing must be closed. Arguments are not checked for order.
     */
    public static Polygon getExtentPolygon(int srid, double minX, double minY, double maxX,
            double maxY) {

        Coordinate[] coords = new Coordinate[5];

        coords[0] = new Coordinate(minX, minY);
        coords[1] = new Coordinate(minX, maxY);
        coords[2] = new Coordinate(maxX, maxY);
        coords[3] = new Coordinate(maxX, minY);
        coords[4] = new Coordinate(minX, minY);

        GeometryFactory geomFactory = getGeometryFactory(srid);

        LinearRing extentRing = geomFactory.createLinearRing(coords);
        Polygon extent = geomFactory.createPolygon(extentRing, null);

        return extent;
    }

    public static Geometry transformGeometry(Geometry geometry, int toEpsg)
            throws NoSuchAuthorityCodeException, FactoryException, MismatchedDimensionException,
            TransformException {
        // Uses no densification and clips to the target's area of validity.
        return transformGeometry(geometry, toEpsg, 0, true);
    }

    /**
     * Throws on null or empty input. When the SRID already matches, the input instance is returned
     * as it is. Otherwise the steps are: optional densify, clip unless the target is 4326,
     * transform, then set the SRID and normalize.
     */
    public static Geometry transformGeometry(Geometry geometry, int toEpsg, int densifyFactor,
            boolean clipToValidArea)
                    throws NoSuchAuthorityCodeException, FactoryException,
                    MismatchedDimensionException,
                    TransformException {

        if (geometry == null || geometry.isEmpty()) {
            throw new IllegalArgumentException("geometry can't be null or empty!");
        }

        if (geometry.getSRID() == toEpsg) {
            return geometry;
        }

        /* densify unless both source and target are 4326/3857 */
        if ((!NON_DENSIFY_SRIDS.contains(geometry.getSRID()) || !NON_DENSIFY_SRIDS.contains(toEpsg))
                && densifyFactor > 0) {
            int srid = geometry.getSRID();
            // The densify step size is total length divided by densifyFactor. Length 1000 with
            // factor 200 leaves vertices at most 5 units apart.
            geometry = Densifier.densify(geometry, geometry.getLength() / densifyFactor);
            // The densified geometry gets the source SRID back, because getTransform reads it just
            // below.
            geometry.setSRID(srid);
        }

        if (clipToValidArea && toEpsg != WGS84_EPSG) {
            // Clipping before transforming keeps only the part inside the target CRS's geographic
            // bounds.
            geometry = clipToAreaOfValidity(geometry, toEpsg);
        }

        MathTransform mathTransform = getTransform(geometry.getSRID(), toEpsg);

        Geometry transformedGeom = JTS.transform(geometry, mathTransform);
        // The target SRID is stored on the new geometry, and normalize puts its vertices and rings
        // in canonical order.
        transformedGeom.setSRID(toEpsg);
        transformedGeom.normalize();
        return transformedGeom;
    }

    /**
     * Intersects the geometry with each geographic bounding box in the target CRS's domain of
     * validity, one after another. The result lies within all of those boxes. Extents that are not
     * bounding boxes are ignored. The box is made in 4326, or in 3857 if it crosses the
     * antimeridian, and is then reprojected into the geometry's own SRID. That reprojection goes
     * through transformGeometry and so may itself clip to the source CRS's domain.
     */
    public static Geometry clipToAreaOfValidity(Geometry geometry, int targetEpsg)
            throws NoSuchAuthorityCodeException, FactoryException, MismatchedDimensionException,
            TransformException {

        CoordinateReferenceSystem targetCRS = getCrs(targetEpsg);

        for (GeographicExtent extent : targetCRS.getDomainOfValidity().getGeographicElements()) {
            if (extent instanceof GeographicBoundingBox) {
                GeographicBoundingBox bbox = (GeographicBoundingBox) extent;

                Polygon validArea = getExtentPolygonFromLatLngs(bbox.getWestBoundLongitude(),
                        bbox.getSouthBoundLatitude(), bbox.getEastBoundLongitude(),
                        bbox.getNorthBoundLatitude());

                int sourceEpsg = geometry.getSRID();

                Geometry validAreaInSourceSrid = transformGeometry(validArea, sourceEpsg);

                geometry = geometry.intersection(validAreaInSourceSrid);
                // The source SRID is set explicitly on the intersection result so that the next
                // box and the caller see it.
                geometry.setSRID(sourceEpsg);
            }
        }
        geometry.normalize();
        return geometry;

    }

    /**
     * Returns the bounding box with the source SRID. For degenerate input, JTS getEnvelope gives a
     * Point or a LineString rather than a Polygon.
     */
    public static Geometry getExtentGeom(Geometry geom) {
        Geometry extentGeom = geom.getEnvelope();
        extentGeom.setSRID(geom.getSRID());
        return extentGeom;
    }

    public static Geometry transformExtentGeometry(Geometry geometry, int toEpsg)
            throws MismatchedDimensionException, NoSuchAuthorityCodeException, FactoryException,
            TransformException {
        // The envelope is taken after reprojection, so it is the axis-aligned box of the
        // reprojected shape in the target CRS.
        return getExtentGeom(transformGeometry(geometry, toEpsg));
    }

    /**
     * Expects "SRID=<n>;<WKT>". Example: "SRID=4326;POINT(1 2)" has ';' at index 9, so
     * substring(5, 9) gives 4326 and "POINT(1 2)" is parsed. Null or empty text returns null. Text
     * with no ';' throws StringIndexOutOfBoundsException, and a non-numeric SRID throws
     * NumberFormatException.
     */
    public static Geometry parseEWKT(String ewkt) throws ParseException {
        if (ewkt == null || ewkt.equals("")) {
            return null;
        }

        int split = ewkt.indexOf(";");
        int srid = Integer.parseInt(ewkt.substring(5, split));
        ewkt = ewkt.substring(split + 1);

        Geometry geom = WKT_READER.read(ewkt);
        geom.setSRID(srid);

        return geom;
    }

    /**
     * Produces the same "SRID=<n>;<WKT>" layout that parseEWKT reads, or null for null.
     */
    public static String toEWKT(Geometry geom) {
        if (geom == null) {
            return null;
        }

        return "SRID=" + geom.getSRID() + ";" + WKT_WRITER.write(geom);
    }

    /**
     * x holds longitude and y holds latitude, matching the longitude-first axis order used by
     * getCrs.
     */
    public static Point createPointLngLat(double lng, double lat) {
        return getGeometryFactory(WGS84_EPSG).createPoint(new Coordinate(lng, lat));
    }

    /**
     * Cuts a Polygon or MultiPolygon along a line. The line is reprojected into the polygon's SRID
     * if the two differ. If they do not intersect, the input is returned unchanged. Otherwise the
     * pieces are always wrapped in a MultiPolygon, even when there is only one, and that
     * MultiPolygon has the polygon's SRID.
     */
    public static Geometry splitPolygon(Geometry sourcePolygon, LineString splitLine)
            throws MismatchedDimensionException,
            NoSuchAuthorityCodeException, FactoryException, TransformException {

        checkPolygonOrMultiPolygon(sourcePolygon);

        if (sourcePolygon.getSRID() != WGS84_EPSG || splitLine.getSRID() != WGS84_EPSG) {
            LOG.warn("SpatialUtil.splitPolygon isn't guaranteed to work correctly with non "
                    + WGS84_EPSG + " polygons and/or split lines" + " (polygon = "
                    + sourcePolygon.getSRID() + ", splitLine = " + splitLine.getSRID());
        }

        if (sourcePolygon.getSRID() != splitLine.getSRID()) {
            splitLine = (LineString) transformGeometry(splitLine, sourcePolygon.getSRID());
        }

        if (!sourcePolygon.intersects(splitLine)) {
            return sourcePolygon;
        }

        Collection<Polygon> polygons = nodeAndPolygonize(sourcePolygon, splitLine);

        Geometry multiPolygon = getGeometryFactory(sourcePolygon.getSRID()).createMultiPolygon(
                polygons.toArray(new Polygon[] {}));

        multiPolygon.normalize();
        return multiPolygon;
    }

    /**
     * Gathers the exterior rings and the lines into one MultiLineString and nodes it by union. The
     * Polygonizer then builds every closed face, and only faces whose interior point lies in the
     * source are kept. Holes add no edges, because only exterior rings are collected.
     */
    private static Collection<Polygon> nodeAndPolygonize(Geometry polygon, LineString... lines) {
        if (polygon == null || polygon.isEmpty()) {
            throw new IllegalArgumentException("polygon was null or empty");
        }

        checkPolygonOrMultiPolygon(polygon);

        if (lines == null || lines.length == 0) {
            throw new IllegalArgumentException("lines was null or empty");
        }

        GeometryFactory geomFactory = getGeometryFactory(polygon.getSRID());

        Collection<Geometry> geoms = new ArrayList<Geometry>();
        geoms.add(polygon);

        for (int i = 0; i < lines.length; i++) {
            geoms.add(lines[i]);
        }

        Collection<LineString> allLines = new ArrayList<LineString>();

        for (Geometry geom : geoms) {
            if (geom instanceof MultiPolygon) {
                MultiPolygon multipoly = (MultiPolygon) geom;

                for (int i = 0; i < multipoly.getNumGeometries(); i++) {
                    allLines.add(((Polygon) multipoly.getGeometryN(i)).getExteriorRing());
                }
            } else if (geom instanceof Polygon) {
                Polygon poly = (Polygon) geom;

                // A Polygon counts as one geometry, so this adds its exterior ring once. Lines,
                // including LinearRings, fall to the LineString branch instead.
                for (int i = 0; i < polygon.getNumGeometries(); i++) {
                    allLines.add(((Polygon) poly.getGeometryN(i)).getExteriorRing());
                }
            } else if (geom instanceof LineString) {
                allLines.add((LineString) geom);
            } else {
                throw new IllegalArgumentException("Unsupported geometry type "
                        + geom.getGeometryType());
            }
        }

        // Noding splits ring and line segments where they cross. Without it the Polygonizer would
        // not see the cut line as bounding separate faces.
        Geometry nodedLines =
                nodeLineString(geomFactory,
                        geomFactory.createMultiLineString(allLines.toArray(new LineString[allLines
                                .size()])));

        Polygonizer polygonizer = new Polygonizer();
        polygonizer.add(nodedLines);

        Collection<Polygon> polygons = polygonizer.getPolygons();

        // remove polygons that do not have interior points in the source
        // polygon
        Iterator<Polygon> it = polygons.iterator();
        while (it.hasNext()) {
            Polygon pg = it.next();
            // Faces formed outside the source, for example between a ring and a line that runs
            // past it, fail this test and are dropped.
            if (!polygon.contains(pg.getInteriorPoint())) {
                it.remove();
            }
            // The SRID is set on every face so that splitPolygon's MultiPolygon parts carry it
            // too.
            pg.setSRID(polygon.getSRID());
        }

        return polygons;
    }

    private static final void checkPolygonOrMultiPolygon(Geometry geom) {
        if (!(geom instanceof Polygon) && !(geom instanceof MultiPolygon)) {
            throw new IllegalArgumentException("Geometry type " + geom.getGeometryType()
                    + " is not a Polygon or MultiPolygon");
        }
    }

    /**
     * Closes the coordinates and builds a ring from them. JTS rejects a ring with 1 to 3 points
     * after closing. An empty array gives an empty ring.
     */
    public static final LinearRing closeLineString(GeometryFactory geomFactory,
            LineString lineString) {
        return geomFactory.createLinearRing(closeLineString(lineString.getCoordinates()));
    }

    private static final Coordinate[] closeLineString(Coordinate[] coords) {
        CoordinateList list = new CoordinateList(coords);
        // Appends a copy of the first coordinate only when the last one differs from it.
        list.closeRing();
        return list.toCoordinateArray();
    }

    private static final Geometry nodeLineString(GeometryFactory geomFactory,
            MultiLineString lineString) {
        // Unioning linework nodes it at every crossing and merges duplicate segments.
        return lineString.union(); // this will "node" the line string
    }

    /**
     * Both endpoints are cloned and moved to 0..360, then interpolated at x = 180. Example:
     * (170,10) and (-170,20) become (170,10) and (190,20), the fraction is 0.5, and the result is
     * (180,15). Returns null when the shifted segment does not reach 180.
     */
    public static Coordinate getPositiveAntimeridianIntersectionPoint(Coordinate coord1,
            Coordinate coord2) {

        return getCoordAtXBetweenCoords(forceLongitudePositive(coord1),
                forceLongitudePositive(coord2), 180);
    }

    /**
     * The endpoints are swapped so that coord1 is the western one. Null is returned when x lies
     * outside the segment's x span.
     */
    private static Coordinate getCoordAtXBetweenCoords(Coordinate coord1, Coordinate coord2, double x) {
        if (coord1.x > coord2.x) {
            Coordinate tmp = coord1;
            coord1 = coord2;
            coord2 = tmp;
        }
        if (coord1.x <= x && coord2.x >= x) {
            LineSegment segment = new LineSegment(coord1, coord2);
            // A segment lying on x itself gives its western end rather than 0 / 0.
            double segmentLengthFraction =
                    coord2.x == coord1.x ? 0 : (x - coord1.x) / (coord2.x - coord1.x);

            // x changes linearly along the segment, so the fraction of the x span is also the
            // fraction of the segment's length.
            return segment.pointAlong(segmentLengthFraction);

        }
        return null;
    }

    public static Coordinate normalizeLongitude(Coordinate coord) {
        return normalizeLongitude(coord, true);
    }

    /**
     * Java % keeps the sign of the dividend, so the correction step is needed. 370 becomes 10, and
     * -190 stays -190 after % and then gets +360 to give 170. ±180 and ±540 end as ±180, so the
     * result lies in [-180, 180] with both ends possible.
     */
    public static Coordinate normalizeLongitude(Coordinate coord, boolean cloneCoordinate) {
        Coordinate targetCoord = cloneCoordinate ? (Coordinate) coord.clone() : coord;
        targetCoord.x %= 360;

        if (targetCoord.x < -180) {
            targetCoord.x += 360;
        } else if (targetCoord.x > 180) {
            targetCoord.x -= 360;
        }

        return targetCoord;
    }

    /**
     * Changes the geometry's own coordinates in place and returns the same instance.
     */
    public static Geometry normalizeLongitude(Geometry geometry) {

        if (geometry == null) {
            return null;
        }

        geometry.apply(new CoordinateFilter() {
            @Override
            public void filter(Coordinate coord) {
                normalizeLongitude(coord, false);
            }
        });
        // The coordinates moved, so the cached envelope is dropped.
        geometry.geometryChanged();

        return geometry;
    }

    /**
     * Changes the geometry in place so that every longitude lies in [0, 360). For example, -170
     * becomes 190.
     */
    public static Geometry forceLongitudePositive(Geometry geometry) {

        if (geometry == null) {
            return null;
        }

        geometry.apply(new CoordinateFilter() {
            @Override
            public void filter(Coordinate coord) {
                forceLongitudePositive(coord, false);
            }
        });
        // The coordinates moved, so the cached envelope is dropped.
        geometry.geometryChanged();

        return geometry;

    }

    public static Coordinate forceLongitudePositive(Coordinate coord) {
        return forceLongitudePositive(coord, true);
    }

    /**
     * After wrapping, negative values get +360, so -180 becomes 180 and values in [0, 180] are
     * unchanged.
     */
    public static Coordinate forceLongitudePositive(Coordinate coord, boolean cloneCoordinate) {
        Coordinate targetCoord = normalizeLongitude(coord, cloneCoordinate);

        if (targetCoord.x < 0) {
            targetCoord.x = targetCoord.x + 360;
        }

        return targetCoord;
    }

    /**
     * Changes the geometry in place so that every longitude lies in [-360, 0). For example, 170
     * becomes -190.
     */
    public static Geometry forceLongitudeNegative(Geometry geometry) {

        if (geometry == null) {
            return null;
        }

        geometry.apply(new CoordinateFilter() {
            @Override
            public void filter(Coordinate coord) {
                forceLongitudeNegative(coord, false);
            }
        });
        // The coordinates moved, so the cached envelope is dropped.
        geometry.geometryChanged();

        return geometry;
    }

    public static Coordinate forceLongitudeNegative(Coordinate coord) {
        return forceLongitudeNegative(coord, true);
    }

    /**
     * After wrapping, values of 0 or more get -360, so 0 becomes -360 and 180 becomes -180.
     */
    public static Coordinate forceLongitudeNegative(Coordinate coord, boolean cloneCoordinate) {
        Coordinate targetCoord = normalizeLongitude(coord, cloneCoordinate);

        if (targetCoord.x >= 0) {
            targetCoord.x = targetCoord.x - 360;
        }

        return targetCoord;
    }

    public static Geometry get4326SafePolygon(Polygon sourcePolygon)
            throws MismatchedDimensionException,
            NoSuchAuthorityCodeException, FactoryException, TransformException {

        // Uses a simplification factor of 300 and turns fixing on.
        return get4326SafePolygon(sourcePolygon, 300, true);
    }

    /**
     * Mutates 4326 input: its longitudes are wrapped in place and, with fixing on, pushed to
     * 0..360. Returns null for null input or when every split part is empty, otherwise a
     * Polygon or MultiPolygon.
     */
    public static Geometry get4326SafePolygon(Polygon sourcePolygon, int lengthSimplificationFactor,
            boolean fix4326Polygons)
                    throws MismatchedDimensionException,
                    NoSuchAuthorityCodeException, FactoryException, TransformException {

        if (sourcePolygon == null) {
            return null;
        }

        int sourcePolygonSrid = sourcePolygon.getSRID();
        Geometry reducedPrecisionSourceGeom =
                GEOMETRY_PRECISION_REDUCER_SAND_GRAIN.reduce(sourcePolygon);
        if (reducedPrecisionSourceGeom instanceof Polygon) {
            sourcePolygon.setSRID(sourcePolygonSrid);
        }

        Geometry geom4326 = null;

        Geometry geomMeridian = null;
        Geometry geomNegativeAntimeridian = null;
        Geometry geomPositiveAntimeridian = null;

        if (sourcePolygon.getSRID() == WGS84_EPSG) {
            // Mutates the caller's 4326 polygon in place; every later test reads these wrapped
            // longitudes. Projected coordinates are metres and are left as they are.
            normalizeLongitude(sourcePolygon);
            // With fixing off, the caller gets back its own polygon after only the wrap.
            if (!fix4326Polygons) {
                return sourcePolygon;
            }
            // The clone keeps longitudes in -180..180. The source is then moved to 0..360, so the
            // tests below see a shape that crosses 180 as one continuous piece.
            geom4326 = (Geometry) sourcePolygon.clone();
            /* always force to positive side of anti meridian */
            forceLongitudePositive(sourcePolygon);
            geomMeridian = MERIDIAN_4326;
            geomNegativeAntimeridian = NEGATIVE_ANTIMERIDIAN_4326;
            geomPositiveAntimeridian = POSITIVE_ANTIMERIDIAN_4326;
        } else {
            // The source is reprojected to 4326 with densify factor 200 and no clipping. The
            // reference lines are reprojected the other way, into the source SRID with clipping,
            // so all the intersection tests can run in the source's own coordinates.
            geom4326 = transformGeometry(sourcePolygon, WGS84_EPSG, 200, false);
            geomMeridian = transformGeometry(MERIDIAN_4326, sourcePolygon.getSRID(), 0, true);
            geomNegativeAntimeridian =
                    transformGeometry(NEGATIVE_ANTIMERIDIAN_4326, sourcePolygon.getSRID(), 0, true);
            geomPositiveAntimeridian =
                    transformGeometry(POSITIVE_ANTIMERIDIAN_4326, sourcePolygon.getSRID(), 0, true);

            // For a 3572 polygon around the pole, the coordinates gathered by the filter become
            // the shell of a new 4326 polygon, which replaces geom4326.
            if (sourcePolygon.getSRID() == POLAR_ALASKA_EPSG
                    && sourcePolygon.contains(NORTH_POLE_3572)) {
                FixFormerlyPolarCoordinateFilter filter = new FixFormerlyPolarCoordinateFilter();
                geom4326.apply(filter);

                GeometryFactory geomFactory = getGeometryFactory(WGS84_EPSG);
                geom4326 = geomFactory.createPolygon(filter.getCoords());
            }
        }

        // Splitting is needed only when the source touches an antimeridian line and not the
        // meridian. Example: a 4326 box from 170 to -170 becomes 170..190 after forcing. It
        // crosses x = 180 but not x = 0, so it goes on to be split. A box from 10 to 20 returns
        // here unchanged.
        if (!((sourcePolygon.intersects(geomNegativeAntimeridian) || sourcePolygon
                .intersects(geomPositiveAntimeridian)) && !sourcePolygon.intersects(geomMeridian))) {
            return geom4326;

        }

        List<Polygon> splitPolygons = new ArrayList<Polygon>();

        // When the 4326 shape itself touches ±180, it is cut along both lines. Otherwise, for
        // example when its vertices jump from 170 to -170, its edges run the long way round and
        // miss both lines, so the hemisphere filter path handles it.
        if (geom4326.intersects(NEGATIVE_ANTIMERIDIAN_4326)
                || geom4326.intersects(POSITIVE_ANTIMERIDIAN_4326)) {
            geom4326 = splitPolygon(geom4326, NEGATIVE_ANTIMERIDIAN_4326);
            geom4326 = splitPolygon(geom4326, POSITIVE_ANTIMERIDIAN_4326);
            for (int i = 0; i < geom4326.getNumGeometries(); i++) {
                // Each part is cloned so that the translation below does not change geom4326.
                Geometry geom = (Geometry) geom4326.getGeometryN(i).clone();

                Point centroid = geom.getCentroid();
                if (Math.abs(centroid.getX()) > 180) {
                    // Counts whole 360 frames in |x| + 180 and shifts against the centroid's sign:
                    // a centroid at -185 gives offset 1 and a +360 shift, moving the part to
                    // around 175; one at 185 moves to around -175.
                    int frameOffset = (int) Math.floor((Math.abs(centroid.getX()) + 180) / 360);
                    double frameCorrection = frameOffset * 360 * Math.signum(centroid.getX()) * -1;
                    geom.apply(new TranslatorCoordinateFilter(new Coordinate(frameCorrection, 0)));
                }
                // A part can be a Polygon or a MultiPolygon. Both are flattened into the plain
                // polygon list.
                if (geom instanceof Polygon) {
                    splitPolygons.add((Polygon) geom);
                } else if (geom instanceof MultiPolygon) {
                    MultiPolygon multipoly = (MultiPolygon) geom;
                    for (int j = 0; j < multipoly.getNumGeometries(); j++) {
                        splitPolygons.add((Polygon) multipoly.getGeometryN(j));
                    }
                } else {
                    throw new RuntimeException(
                            "Encountered non-polygon/multipolygon type while splitting");
                }
            }
        } else {
            splitPolygons =
                    split4326AntimeridianStraddlingPolygon(geom4326, lengthSimplificationFactor);
        }

        // Empty parts are dropped, and the result is null, one Polygon or a MultiPolygon.
        return processPolygons(splitPolygons);
    }

    /**
     * Only a 4326 Polygon is accepted. The filter sorts its coordinates into western and eastern
     * lists. Each list is closed into a ring, made into a polygon and simplified. Two polygons are
     * always returned, and either may be empty.
     */
    public static List<Polygon> split4326AntimeridianStraddlingPolygon(Geometry geometry,
            int lengthSimplificationFactor) {

        if (geometry.getSRID() != WGS84_EPSG || !(geometry instanceof Polygon)) {
            throw new IllegalArgumentException("This method only works with 4326 polygons!");
        }

        List<Polygon> splitPolygons = new ArrayList<Polygon>();

        GeometryFactory geomFactory = getGeometryFactory(WGS84_EPSG);

        AntimeridianBothHemisphereCoordinateFilter filter =
                new AntimeridianBothHemisphereCoordinateFilter();
        geometry.apply(filter);

        splitPolygons.add(simplify(geomFactory.createPolygon(closeLineString(filter
                .getWesternCoordinates())), lengthSimplificationFactor));
        splitPolygons.add(simplify(geomFactory.createPolygon(closeLineString(filter
                .getEasternCoordinates())), lengthSimplificationFactor));

        return splitPolygons;
    }

    /**
     * Removes empty polygons from the given list itself, so the list must support remove. The SRID
     * of the MultiPolygon comes from the first remaining polygon's factory lookup.
     */
    public static Geometry processPolygons(List<Polygon> polygons) {

        // remove empty polygons
        for (Iterator<Polygon> iterator = polygons.iterator(); iterator.hasNext();) {
            Polygon splitPolygon = iterator.next();
            if (splitPolygon.isEmpty()) {
                iterator.remove();
            }
        }

        if (polygons.isEmpty()) {
            return null;
        } else if (polygons.size() == 1) {
            polygons.get(0).normalize();
            return polygons.get(0);
        } else {

            GeometryFactory geomFactory = getGeometryFactory(polygons.get(0).getSRID());
            MultiPolygon multiPolygon =
                    geomFactory.createMultiPolygon(polygons.toArray(new Polygon[polygons.size()]));
            multiPolygon.normalize();
            return multiPolygon;

        }
    }

    /**
     * The tolerance is the perimeter divided by lengthFactor. A perimeter of 600 with factor 300
     * allows a 2-unit deviation. The topology-preserving simplifier keeps the result a Polygon.
     */
    private static Polygon simplify(Polygon polygon, int lengthFactor) {
        return (Polygon) TopologyPreservingSimplifier.simplify(polygon,
                polygon.getLength() / lengthFactor);
    }
}
