/*
 * Tests SpatialUtil from end to end: building geometries in a given SRID, reprojecting between
 * EPSG codes, clipping to a projection's area, EWKT text, longitude wrapping, and turning polygons
 * that cross the antimeridian or wrap the pole into valid 4326 output. Each test builds its input
 * with getExtentPolygon, getLineString or parseEWKT, makes one SpatialUtil call and checks the
 * SRID, envelope, point count or object identity. The only shared code is three helpers: ewkt for
 * input, assertEnvelope for bounds with a tolerance, and assertIllegalArgument for calls that must
 * be rejected.
 */
package com.melrovan.spatial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * One test for each use of SpatialUtil, then the rules and error paths those uses rest on. Each
 * runs through the real filters and the stubs/ stand-in over Apache SIS.
 */
public class SpatialUtilTest {

    /**
     * Tolerance for degree and area results that pass through floating-point transforms; checks on
     * projected metres use their own 1e-3.
     */
    private static final double EPS = 1e-6;

    /**
     * Input must begin with "SRID=n;", since ewktRoundTrip shows plain WKT throws.
     */
    private static Geometry ewkt(String text) throws Exception {
        return SpatialUtil.parseEWKT(text);
    }

    /**
     * Arguments run minX, maxX, minY, maxY, not the min/min/max/max order of the envelope
     * constructors; a tolerance of 0 demands exact bounds.
     */
    private static void assertEnvelope(Geometry geom, double minX, double maxX, double minY,
            double maxY, double tolerance) {
        // Reads the cached envelope, so tests that change a geometry in place also prove the cache
        // was refreshed.
        Envelope env = geom.getEnvelopeInternal();
        assertEquals(minX, env.getMinX(), tolerance);
        assertEquals(maxX, env.getMaxX(), tolerance);
        assertEquals(minY, env.getMinY(), tolerance);
        assertEquals(maxY, env.getMaxY(), tolerance);
    }

    /**
     * Unlike Runnable it may throw checked exceptions, so lambdas that call ewkt can be passed.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only on IllegalArgumentException; fail's AssertionError and any other exception get
     * past the catch and fail the test.
     */
    private static void assertIllegalArgument(Call call) throws Exception {
        try {
            call.run();
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    @Test
    public void buildsGeometriesInSrid() {
        // Same instance both times, so factories are cached per SRID.
        assertSame(SpatialUtil.getGeometryFactory(3338), SpatialUtil.getGeometryFactory(3338));
        assertEquals(3338, SpatialUtil.getPoint(3338, 1, 2).getSRID());
        assertEquals(3338, SpatialUtil.getLineString(3338, 0, 0, 1, 1).getSRID());
        Polygon extent = SpatialUtil.getExtentPolygon(3338, 0, 0, 2, 3);
        // A 2 by 3 box has area 6.
        assertEquals(6, extent.getArea(), EPS);
        assertEquals(4326, SpatialUtil.createPointLngLat(-150, 61).getSRID());

        // 360 × 180 = 64800, so the global extent covers every longitude and latitude.
        assertEquals(64800, SpatialUtil.GLOBAL_EXTENT_POLYGON.getArea(), EPS);
        assertEquals(3572, SpatialUtil.NORTHERN_HEMISPHERE_POLYGON.getSRID());
        // A plain rectangle ring has 5 points, so more than 5 shows the edges were densified.
        assertTrue(SpatialUtil.DENSIFIED_WESTERN_4326_POLYGON.getNumPoints() > 5);
        assertTrue(SpatialUtil.DENSIFIED_EASTERN_4326_POLYGON.getNumPoints() > 5);
        assertEquals(180, SpatialUtil.POSITIVE_ANTIMERIDIAN_4326.getCoordinateN(0).x, 0);
    }

    @Test
    public void latLngBoxBecomesPolygon() throws Exception {
        // Arguments are west longitude, south latitude, east longitude, north latitude, as the
        // envelope check confirms.
        Polygon plain = SpatialUtil.getExtentPolygonFromLatLngs(-150, 60, -140, 70);
        assertEquals(4326, plain.getSRID());
        assertEnvelope(plain, -150, -140, 60, 70, 0);

        // West 170 greater than east -170 marks a box across the antimeridian, which comes back in
        // 3857 instead of 4326.
        Polygon across = SpatialUtil.getExtentPolygonFromLatLngs(170, 10, -170, 20);
        assertEquals(3857, across.getSRID());
        // 20 degrees of Web Mercator at the equator
        assertEquals(20 * 6378137 * Math.PI / 180, across.getEnvelopeInternal().getWidth(), 1);

        // +-90 is nudged, so Web Mercator gives finite northings
        Envelope polar = SpatialUtil.getExtentPolygonFromLatLngs(170, -90, -170, 90)
                .getEnvelopeInternal();
        // Mercator northing is infinite at the poles, so a finite value in this range shows the
        // latitudes were moved off ±90.
        assertTrue(polar.getMaxY() > 8e7 && polar.getMaxY() < 1e8);
        // The nudge is symmetric, so the south edge mirrors the north edge.
        assertEquals(-polar.getMaxY(), polar.getMinY(), 1);
    }

    @Test
    public void transformsBetweenEpsgCodesLongitudeFirst() throws Exception {
        // The point is longitude first (x = -150), and the two-argument overload reprojects it
        // into 3338.
        Geometry albers = SpatialUtil.transformGeometry(SpatialUtil.createPointLngLat(-150, 61), 3338);
        assertEquals(3338, albers.getSRID());
        // Easting and northing must match to within a millimetre.
        assertEquals(215490.151, albers.getCoordinate().x, 1e-3);
        assertEquals(1230626.735, albers.getCoordinate().y, 1e-3);

        // The round trip back to 4326 recovers longitude and latitude in x/y order.
        Geometry back = SpatialUtil.transformGeometry(albers, 4326);
        assertEquals(-150, back.getCoordinate().x, EPS);
        assertEquals(61, back.getCoordinate().y, EPS);
    }

    @Test
    public void transformRules() throws Exception {
        // Longitudes -10..10, latitudes 30..60.
        Polygon box = SpatialUtil.getExtentPolygon(4326, -10, 30, 10, 60);

        // same SRID: the very instance
        assertSame(box, SpatialUtil.transformGeometry(box, 4326, 10, true));

        // densify unless both SRIDs are 4326/3857
        assertTrue(SpatialUtil.transformGeometry(box, 3338, 10, false).getNumPoints() > 5);
        // 4326 to 3857 keeps the 5-point ring, with no points added.
        assertEquals(5, SpatialUtil.transformGeometry(box, 3857, 10, false).getNumPoints());

        // clipped to 3572's area (north of 45N) before transforming
        Geometry clipped = SpatialUtil.transformGeometry(box, 3572, 0, true);
        // With the last argument true, latitudes 30..45 lie outside 3572's area and are cut off,
        // so the round trip starts at 45.
        assertEnvelope(SpatialUtil.transformGeometry(clipped, 4326), -10, 10, 45, 60, EPS);
        // With it false the whole box is transformed and the minimum latitude stays 30.
        Geometry unclipped = SpatialUtil.transformGeometry(box, 3572, 0, false);
        assertEquals(30, SpatialUtil.transformGeometry(unclipped, 4326).getEnvelopeInternal()
                .getMinY(), EPS);

        // A null geometry is rejected with IllegalArgumentException rather than returning null.
        assertIllegalArgument(() -> SpatialUtil.transformGeometry(null, 3338));
        // An empty polygon is rejected the same way.
        assertIllegalArgument(
                () -> SpatialUtil.transformGeometry(ewkt("SRID=4326;POLYGON EMPTY"), 3338));
    }

    @Test
    public void clipsToAreaOfValidity() throws Exception {
        // Clipping keeps the input's 4326 SRID and leaves the band from 45N to the pole across all
        // longitudes.
        Geometry north = SpatialUtil.clipToAreaOfValidity(SpatialUtil.GLOBAL_EXTENT_POLYGON, 3572);
        assertEquals(4326, north.getSRID());
        assertEnvelope(north, -180, 180, 45, 90, EPS);

        // Alaska's box crosses the antimeridian, so it goes through Web Mercator
        Geometry alaska = SpatialUtil.clipToAreaOfValidity(
                ewkt("SRID=4326;POLYGON((-140 40, -120 40, -120 80, -140 80, -140 40))"), 3338);
        // Result stays inside the input box but is cut to longitudes up to -129.99 and latitudes
        // 51.3..71.4.
        assertEnvelope(alaska, -140, -129.99, 51.3, 71.4, EPS);
    }

    @Test
    public void extentInTargetSrid() throws Exception {
        // Longitudes -150..-140, latitudes 60..65.
        Polygon box = SpatialUtil.getExtentPolygon(4326, -150, 60, -140, 65);
        // getExtentGeom keeps the input SRID.
        assertEquals(4326, SpatialUtil.getExtentGeom(box).getSRID());

        // transformExtentGeometry returns a 5-point rectangle in the target SRID.
        Geometry extent = SpatialUtil.transformExtentGeometry(box, 3338);
        assertEquals(3338, extent.getSRID());
        assertEquals(5, extent.getNumPoints());
        // Its envelope equals that of the fully transformed polygon, so the rectangle bounds the
        // reprojected shape itself.
        assertEquals(SpatialUtil.transformGeometry(box, 3338).getEnvelopeInternal(),
                extent.getEnvelopeInternal());
    }

    @Test
    public void ewktRoundTrip() throws Exception {
        // The SRID prefix sets the geometry's SRID.
        Geometry point = ewkt("SRID=3338;POINT(1 2)");
        assertEquals(3338, point.getSRID());
        // Output uses the JTS WKT writer's spacing, "POINT (1 2)", after the same prefix.
        assertEquals("SRID=3338;POINT (1 2)", SpatialUtil.toEWKT(point));
        assertEquals(point, ewkt(SpatialUtil.toEWKT(point)));

        // Null or empty text gives null rather than an exception.
        assertNull(SpatialUtil.parseEWKT(null));
        assertNull(SpatialUtil.parseEWKT(""));
        assertNull(SpatialUtil.toEWKT(null));
        try {
            // Any RuntimeException is accepted for text lacking the prefix.
            ewkt("POINT(1 2)");
            fail("text without SRID=n; must throw");
        } catch (RuntimeException expected) {
            // expected
        }
    }

    @Test
    public void splitsPolygonAlongLine() throws Exception {
        // Square from -10 to 10 in both axes.
        Polygon square = SpatialUtil.getExtentPolygon(4326, -10, -10, 10, 10);

        // MERIDIAN_4326 runs along x = 0, as the halves' bounds show.
        Geometry halves = SpatialUtil.splitPolygon(square, SpatialUtil.MERIDIAN_4326);
        assertTrue(halves instanceof MultiPolygon);
        assertEquals(2, halves.getNumGeometries());
        assertEquals(4326, halves.getSRID());
        // Parts come back west first, then east, with exact bounds.
        assertEnvelope(halves.getGeometryN(0), -10, 0, -10, 10, 0);
        assertEnvelope(halves.getGeometryN(1), 0, 10, -10, 10, 0);

        // a line in another SRID is transformed first
        Geometry fromMercator = SpatialUtil.splitPolygon(square,
                SpatialUtil.getLineString(3857, 0, -2000000, 0, 2000000));
        // A line at x = 0 in 3857 maps to the same meridian in 4326, so the split must match
        // exactly.
        assertEquals(halves, fromMercator);

        // A line at x = 20 misses the square, and the very same instance comes back.
        assertSame(square, SpatialUtil.splitPolygon(square,
                SpatialUtil.getLineString(4326, 20, -10, 20, 10)));

        // Only polygons can be split; a point is rejected.
        assertIllegalArgument(() -> SpatialUtil.splitPolygon(SpatialUtil.createPointLngLat(0, 0),
                SpatialUtil.MERIDIAN_4326));
    }

    @Test
    public void closesLineString() throws Exception {
        // Three points plus a copy of the first give a closed 4-point ring.
        LinearRing ring = SpatialUtil.closeLineString(SpatialUtil.getGeometryFactory(4326),
                (LineString) ewkt("SRID=4326;LINESTRING(0 0, 1 0, 1 1)"));
        assertTrue(ring.isClosed());
        assertEquals(4, ring.getNumPoints());
    }

    @Test
    public void antimeridianCrossingPoint() {
        // Reading -179 as 181, the 2-degree step from 179 crosses 180 halfway, so y is 1.
        Coordinate crossing = SpatialUtil.getPositiveAntimeridianIntersectionPoint(
                new Coordinate(179, 0), new Coordinate(-179, 2));
        assertEquals(180, crossing.x, EPS);
        assertEquals(1, crossing.y, EPS);
    }

    @Test
    public void wrapsLongitudes() {
        Coordinate coord = new Coordinate(370, 5);
        // 370 - 360 = 10, and the next line shows the passed coordinate keeps 370.
        assertEquals(10, SpatialUtil.normalizeLongitude(coord).x, 0);
        assertEquals(370, coord.x, 0);
        // -190 + 360 = 170.
        assertEquals(170, SpatialUtil.normalizeLongitude(new Coordinate(-190, 0)).x, 0);
        // 540 - 360 = 180, which is kept as +180 rather than becoming -180.
        assertEquals(180, SpatialUtil.normalizeLongitude(new Coordinate(540, 0)).x, 0);

        // -10 + 360 = 350.
        assertEquals(350, SpatialUtil.forceLongitudePositive(new Coordinate(-10, 0)).x, 0);
        // 10 - 360 = -350.
        assertEquals(-350, SpatialUtil.forceLongitudeNegative(new Coordinate(10, 0)).x, 0);

        // in place, for a coordinate and for a geometry
        SpatialUtil.forceLongitudeNegative(coord, false);
        // With the second argument false the passed coordinate itself changes: 370 wraps to 10,
        // and 10 - 360 = -350.
        assertEquals(-350, coord.x, 0);
        Geometry line = SpatialUtil.getLineString(4326, 190, 0, -10, 0);
        // Filling the envelope cache first makes the checks below prove each in-place change
        // refreshes it.
        line.getEnvelopeInternal();
        // The geometry is changed in place and returned as the same instance.
        assertSame(line, SpatialUtil.normalizeLongitude(line));
        // 190 becomes -170; -10 is already in range.
        assertEnvelope(line, -170, -10, 0, 0, 0);
        SpatialUtil.forceLongitudePositive(line);
        // -170 + 360 = 190 and -10 + 360 = 350.
        assertEnvelope(line, 190, 350, 0, 0, 0);
        SpatialUtil.forceLongitudeNegative(line);
        // Back to -170 and -10.
        assertEnvelope(line, -170, -10, 0, 0, 0);

        // The casts pick the Geometry overloads; each returns null for null.
        assertNull(SpatialUtil.normalizeLongitude((Geometry) null));
        assertNull(SpatialUtil.forceLongitudePositive((Geometry) null));
        assertNull(SpatialUtil.forceLongitudeNegative((Geometry) null));
    }

    @Test
    public void makes4326SafePolygonAcrossAntimeridian() throws Exception {
        // 190 lies past the antimeridian, so the box spans 170..190.
        Polygon across = (Polygon) ewkt("SRID=4326;POLYGON((170 10, 190 10, 190 20, 170 20, 170 10))");
        // an envelope read before must not hide the crossing
        across.getEnvelopeInternal();
        // 190 maps to -170, and the western part comes before the eastern part.
        assertEquals("SRID=4326;MULTIPOLYGON (((-180 10, -180 20, -170 20, -170 10, -180 10)), "
                + "((170 10, 170 20, 180 20, 180 10, 170 10)))",
                SpatialUtil.toEWKT(SpatialUtil.get4326SafePolygon(across)));
    }

    @Test
    public void safePolygonPaths() throws Exception {
        String inside = "SRID=4326;POLYGON((-150 61, -149 61, -149 62, -150 62, -150 61))";
        // A polygon already within -180..180 comes back equal to the input.
        assertEquals(ewkt(inside), SpatialUtil.get4326SafePolygon((Polygon) ewkt(inside)));

        Polygon unfixed = (Polygon) ewkt("SRID=4326;POLYGON((170 10, 190 10, 190 20, 170 20, 170 10))");
        // With the last argument false the input instance comes back unchanged, still running to
        // 190.
        assertSame(unfixed, SpatialUtil.get4326SafePolygon(unfixed, 300, false));

        // Null in gives null out.
        assertNull(SpatialUtil.get4326SafePolygon(null));
    }

    @Test
    public void projectedPolygonsAcross180ComeBackInTwoParts() throws Exception {
        // Aleutians in 3338
        Geometry aleutians = SpatialUtil.transformGeometry(
                ewkt("SRID=4326;POLYGON((175 51.5, 185 51.5, 185 53, 175 53, 175 51.5))"), 3338, 0,
                false);
        // The Aleutian box in 3338 returns to 4326 as a valid two-part MultiPolygon.
        Geometry safe = SpatialUtil.get4326SafePolygon((Polygon) aleutians);
        assertTrue(safe instanceof MultiPolygon);
        assertEquals(4326, safe.getSRID());
        assertTrue(safe.isValid());
        // The north edge reaches 53.114, above the input's 53, so the expected bounds follow the
        // reprojected shape.
        assertEnvelope(safe.getGeometryN(0), -180, -175, 51.5, 53.114, 1e-3);
        assertEnvelope(safe.getGeometryN(1), 175, 180, 51.5, 53.114, 1e-3);

        // Bering Strait in 3572: the part moved back by 360 must report its new place
        Geometry bering = SpatialUtil.transformGeometry(
                ewkt("SRID=4326;POLYGON((170 60, 190 60, 190 70, 170 70, 170 60))"), 3572, 0, false);
        safe = SpatialUtil.get4326SafePolygon((Polygon) bering);
        assertEquals(2, safe.getNumGeometries());
        // The whole result spans -180..180 only if the part moved by 360 had its envelope updated.
        assertEnvelope(safe, -180, 180, 60, 70.307, 1e-3);
        // The western part comes first.
        assertEnvelope(safe.getGeometryN(0), -180, -170, 60, 70.307, 1e-3);
        assertEnvelope(safe.getGeometryN(1), 170, 180, 60, 70.307, 1e-3);

        // UTM 60N reads the part east of 180 as 180..185, which must move back to -180..-175
        Geometry utm60 = SpatialUtil.transformGeometry(
                ewkt("SRID=4326;POLYGON((175 51.5, 185 51.5, 185 53, 175 53, 175 51.5))"), 32660, 0,
                false);
        safe = SpatialUtil.get4326SafePolygon((Polygon) utm60);
        // If the 180..185 part were not moved, maxX would read 185 instead of 180.
        assertEnvelope(safe, -180, 180, 51.5, 53.105, 1e-3);
    }

    @Test
    public void polarPolygonBecomesOneShellToThePole() throws Exception {
        // Square of ±1,000,000 m around the 3572 origin, containing the pole, as the 90 maximum
        // below shows.
        Polygon pole = (Polygon) ewkt("SRID=3572;POLYGON((-1000000 -1000000, 1000000 -1000000, "
                + "1000000 1000000, -1000000 1000000, -1000000 -1000000))");
        Geometry safe = SpatialUtil.get4326SafePolygon(pole);
        // A ring around the pole comes back as one polygon, not split.
        assertTrue(safe instanceof Polygon);
        assertTrue(safe.isValid());
        assertEquals(4326, safe.getSRID());
        // It spans every longitude and reaches latitude 90; the corners set the 77.31 minimum.
        assertEnvelope(safe, -180, 180, 77.31, 90, 1e-2);
    }

    @Test
    public void splits4326StraddlingPolygonWesternThenEastern() throws Exception {
        // The ring jumps from 170 to -170, crossing the antimeridian inside the shell.
        List<Polygon> parts = SpatialUtil.split4326AntimeridianStraddlingPolygon(
                ewkt("SRID=4326;POLYGON((170 10, -170 10, -170 20, 170 20, 170 10))"), 300);
        assertEquals(2, parts.size());
        // Western part first, then eastern, each ending exactly at the antimeridian.
        assertEnvelope(parts.get(0), -180, -170, 10, 20, 0);
        assertEnvelope(parts.get(1), 170, 180, 10, 20, 0);

        // Only SRID 4326 input is accepted.
        assertIllegalArgument(() -> SpatialUtil.split4326AntimeridianStraddlingPolygon(
                SpatialUtil.getExtentPolygon(3338, 0, 0, 1, 1), 300));
        // A MultiPolygon is rejected; the input must be a single polygon.
        assertIllegalArgument(() -> SpatialUtil.split4326AntimeridianStraddlingPolygon(
                ewkt("SRID=4326;MULTIPOLYGON(((0 0, 1 0, 1 1, 0 0)))"), 300));
    }

    @Test
    public void gathersSplitParts() throws Exception {
        Polygon empty = (Polygon) ewkt("SRID=4326;POLYGON EMPTY");
        Polygon west = SpatialUtil.getExtentPolygon(4326, -2, 0, -1, 1);
        Polygon east = SpatialUtil.getExtentPolygon(4326, 1, 0, 2, 1);

        // Empty parts are dropped, and a list with only empty parts gives null; each list is a
        // resizable ArrayList, not the fixed-size Arrays.asList view.
        assertNull(SpatialUtil.processPolygons(new ArrayList<Polygon>(Arrays.asList(empty))));
        // A single non-empty part comes back as the same instance.
        assertSame(west, SpatialUtil.processPolygons(new ArrayList<Polygon>(Arrays.asList(empty,
                west))));

        Geometry both = SpatialUtil.processPolygons(new ArrayList<Polygon>(Arrays.asList(west,
                empty, east)));
        // Two or more parts are gathered into a MultiPolygon carrying SRID 4326.
        assertTrue(both instanceof MultiPolygon);
        assertEquals(2, both.getNumGeometries());
        assertEquals(4326, both.getSRID());
    }
}
