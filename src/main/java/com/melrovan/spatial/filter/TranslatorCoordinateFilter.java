package com.melrovan.spatial.filter;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.CoordinateSequenceFilter;

/**
 * Moves every coordinate of a geometry by a fixed offset, in place. It reports the geometry as
 * changed, so apply() drops the cached envelope and the moved geometry reports its new position.
 */
public class TranslatorCoordinateFilter implements CoordinateSequenceFilter {

    private final Coordinate offset;

    public TranslatorCoordinateFilter(Coordinate offset) {
        this.offset = offset;
    }

    @Override
    public void filter(CoordinateSequence seq, int i) {
        // The z of offset is ignored; only x and y move.
        seq.setOrdinate(i, CoordinateSequence.X, seq.getX(i) + offset.x);
        seq.setOrdinate(i, CoordinateSequence.Y, seq.getY(i) + offset.y);
    }

    @Override
    public boolean isDone() {
        // Never stops early, so every coordinate of every sequence is moved.
        return false;
    }

    @Override
    public boolean isGeometryChanged() {
        // With false, the geometry would keep reporting its old envelope.
        return true;
    }
}
