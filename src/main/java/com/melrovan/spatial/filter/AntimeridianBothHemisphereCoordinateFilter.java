package com.melrovan.spatial.filter;

import com.melrovan.spatial.SpatialUtil;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts the coordinates of a 4326 geometry whose edges jump across the antimeridian into a western
 * (negative longitude) and an eastern list. Where an edge crosses, the crossing point is added to
 * both lists, at -180 to the western and at 180 to the eastern, so each half is bounded by the
 * antimeridian. The geometry itself is left unchanged.
 */
public class AntimeridianBothHemisphereCoordinateFilter implements CoordinateFilter {

    private final List<Coordinate> westernCoordinates = new ArrayList<Coordinate>();

    private final List<Coordinate> easternCoordinates = new ArrayList<Coordinate>();

    private Coordinate previousCoord;

    @Override
    public void filter(Coordinate coord) {
        // Only a change of sign is checked, so every sign change, including through longitude 0,
        // counts as a crossing. The first coordinate has no predecessor and is only sorted.
        if (previousCoord != null && (previousCoord.x < 0) != (coord.x < 0)) {
            Coordinate crossing =
                    SpatialUtil.getPositiveAntimeridianIntersectionPoint(previousCoord, coord);
            // Both halves get the same crossing latitude, so their edges along the antimeridian
            // meet exactly.
            westernCoordinates.add(new Coordinate(-180, crossing.y));
            easternCoordinates.add(new Coordinate(180, crossing.y));
        }

        if (coord.x < 0) {
            // Copies, so the lists never share Coordinate objects with the geometry being
            // filtered.
            westernCoordinates.add(new Coordinate(coord));
        } else {
            easternCoordinates.add(new Coordinate(coord));
        }
        previousCoord = coord;
    }

    /**
     * The lists are returned as gathered, not closed into rings.
     */
    public Coordinate[] getWesternCoordinates() {
        return westernCoordinates.toArray(new Coordinate[westernCoordinates.size()]);
    }

    public Coordinate[] getEasternCoordinates() {
        return easternCoordinates.toArray(new Coordinate[easternCoordinates.size()]);
    }
}
