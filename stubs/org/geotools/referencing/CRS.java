/*
 * Stand-in for GeoTools' org.geotools.referencing.CRS, which Maven Central does not serve. It holds
 * only the members SpatialUtil calls and hands each on to Apache SIS, whose EPSG database comes
 * from sis-embedded-data.
 */
package org.geotools.referencing;

import org.apache.sis.referencing.crs.AbstractCRS;
import org.apache.sis.referencing.cs.AxesConvention;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.util.FactoryException;

public final class CRS {

    private CRS() {

    }

    /**
     * The CRS for an authority code such as "EPSG:3338"; with longitudeFirst true the axes are
     * turned to longitude/easting first. The domain of validity is kept.
     */
    public static CoordinateReferenceSystem decode(String code, boolean longitudeFirst)
            throws FactoryException {
        CoordinateReferenceSystem crs = org.apache.sis.referencing.CRS.forCode(code);
        if (longitudeFirst) {
            crs = AbstractCRS.castOrCopy(crs).forConvention(AxesConvention.RIGHT_HANDED);
        }
        return crs;
    }

    public static MathTransform findMathTransform(CoordinateReferenceSystem sourceCRS,
            CoordinateReferenceSystem targetCRS) throws FactoryException {
        return org.apache.sis.referencing.CRS.findOperation(sourceCRS, targetCRS, null)
                .getMathTransform();
    }
}
