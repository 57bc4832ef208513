import com.melrovan.spatial.SpatialUtil;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

/**
 * Reprojects an EWKT polygon to an EPSG code and makes it safe for 4326, printing both as EWKT.
 * Usage: java -cp ... example/Example.java "SRID=4326;POLYGON(...)" 3338
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Geometry polygon = SpatialUtil.parseEWKT(args[0]);
        int toEpsg = Integer.parseInt(args[1]);

        System.out.println(SpatialUtil.toEWKT(SpatialUtil.transformGeometry(polygon, toEpsg)));
        // The cast throws ClassCastException unless the first argument is a POLYGON. The input is
        // made safe directly, not its reprojection.
        System.out.println(SpatialUtil.toEWKT(SpatialUtil.get4326SafePolygon((Polygon) polygon)));
    }
}
