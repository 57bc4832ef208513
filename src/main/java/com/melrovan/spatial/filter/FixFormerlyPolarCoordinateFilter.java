package com.melrovan.spatial.filter;

import com.melrovan.spatial.SpatialUtil;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;
import com.vividsolutions.jts.geom.CoordinateList;

/**
 * Rebuilds the 4326 form of a ring that wrapped the pole as one shell. Each coordinate is wrapped
 * into -180..180 (the geometry itself is left unchanged); where consecutive coordinates jump across
 * the antimeridian, the shell runs from the crossing up to latitude 90 on the side it leaves, along
 * latitude 90 to the other side, and down to the crossing there.
 */
public class FixFormerlyPolarCoordinateFilter implements CoordinateFilter {

    private final CoordinateList coords = new CoordinateList();

    private Coordinate previousCoord;

    @Override
    public void filter(Coordinate coord) {
        Coordinate currentCoord = SpatialUtil.normalizeLongitude(coord);

        // A longitude jump over 180 degrees is read as an antimeridian crossing; 170 to -170 gives
        // 340.
        if (previousCoord != null && Math.abs(currentCoord.x - previousCoord.x) > 180) {
            Coordinate crossing =
                    SpatialUtil.getPositiveAntimeridianIntersectionPoint(previousCoord, currentCoord);
            // After wrapping into -180..180, a jump over 180 needs a nonzero start, so this is
            // always 180 or -180.
            double leavingX = Math.signum(previousCoord.x) * 180;
            coords.add(new Coordinate(leavingX, crossing.y), false);
            coords.add(new Coordinate(leavingX, 90), false);
            coords.add(new Coordinate(-leavingX, 90), false);
            coords.add(new Coordinate(-leavingX, crossing.y), false);
        }

        // With false, a coordinate equal to the last one added is dropped, so a vertex on ±180 is
        // not doubled.
        coords.add(currentCoord, false);
        previousCoord = currentCoord;
    }

    /**
     * The shell as a closed ring.
     */
    public Coordinate[] getCoords() {
        // This only appends the first point when the ring is open. Coordinates filtered after this
        // call land after the closing point.
        coords.closeRing();
        return coords.toCoordinateArray();
    }
}
