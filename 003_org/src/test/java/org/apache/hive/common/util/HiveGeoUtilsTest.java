/*
 * Tests HiveGeoUtils' static converters between JTS geometries and WKT, WKB, GeoJSON and sortable
 * bytes, its isValid check, and the equality and toString of HiveGeo. Round trips start from the
 * WKT constants. The other tests expect null for unparsable, empty or invalid input, and expect
 * isValid to judge a collection by its members. They also expect HiveGeo equality to depend on
 * what geometry2SortableBytes does to the geometries it is given.
 */
package org.apache.hive.common.util;

import static org.apache.hive.common.util.HiveGeoUtils.*;
import static org.junit.Assert.*;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import org.apache.hadoop.hive.common.type.HiveGeo;
import org.junit.Test;

public class HiveGeoUtilsTest {
  /**
   * A simple closed 10 by 10 ring, valid and written exactly as geometry2wkt is expected to print
   * it back.
   */
  private static final String SQUARE = "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))";
  /**
   * The same corners taken crosswise, so the edge from (0 0) to (10 10) crosses the edge from (10
   * 0) to (0 10) at (5 5), which makes the ring self-intersecting and invalid.
   */
  private static final String BOWTIE = "POLYGON ((0 0, 10 10, 10 0, 0 10, 0 0))";

  @Test
  public void wktWkbAndGeoJsonRoundTrips() {
    Geometry square = wkt2geometry(SQUARE);
    assertEquals(SQUARE, geometry2wkt(square));
    // equalsExact needs the same coordinates in the same order, so the WKB and GeoJSON round trips
    // must also keep the starting vertex.
    assertTrue(square.equalsExact(wkb2geometry(geometry2wkb(square))));
    assertTrue(square.equalsExact(geoJson2geometry(geometry2geoJson(square))));
    // The key and the type name are in upper case, so GeoJSON parsing is expected to ignore their
    // case.
    Geometry points = geoJson2geometry("{\"TYPE\": \"MULTIPOINT\", \"coordinates\": [[1.5, 2], [3, 4]]}");
    assertEquals("MULTIPOINT ((1.5 2), (3 4))", geometry2wkt(points));
  }

  @Test
  public void invalidOrEmptyInputGivesNull() {
    assertNull(wkt2geometry(""));
    assertNull(wkt2geometry("POINT (1"));
    // POINT EMPTY is well-formed WKT, so here the null comes from the geometry being empty, not
    // from a parse error.
    assertNull(wkt2geometry("POINT EMPTY"));
    // substring(9) drops "POLYGON (", giving "MULTIPOLYGON (((0 0, 10 10, 10 0, 0 10, 0 0)))",
    // which is well-formed but holds the bowtie, so invalid geometries must give null too.
    assertNull(wkt2geometry("MULTIPOLYGON ((" + BOWTIE.substring(9) + ")"));
    assertNull(wkb2geometry(new byte[0]));
    assertNull(wkb2geometry(new byte[] {1, 2, 3}));
    assertNull(geoJson2geometry(null));
    assertNull(geoJson2geometry("{\"type\": \"Point\""));
    assertNull(geoJson2geometry("{\"type\": \"Circle\", \"coordinates\": [1, 2]}"));
    // This parses as a MultiPoint with no points, which is expected to give null like the empty
    // WKT case.
    assertNull(geoJson2geometry("{\"type\": \"MultiPoint\", \"coordinates\": []}"));
  }

  @Test
  public void isValidChecksTheMembersOfCollections() throws Exception {
    // The plain JTS reader is used here because wkt2geometry would already turn these invalid
    // inputs into null.
    WKTReader reader = new WKTReader();
    assertFalse(isValid(reader.read(BOWTIE)));
    // Two squares, one from (0 0) to (10 10) and one from (5 5) to (15 15), whose interiors
    // overlap inside one multipolygon.
    assertFalse(isValid(reader.read("MULTIPOLYGON ((" + SQUARE.substring(9) + ", ((5 5, 15 5, 15 15, 5 15, 5 5)))")));
    assertFalse(isValid(reader.read("GEOMETRYCOLLECTION (POINT (1 1), " + BOWTIE + ")")));
    // An empty member makes the collection invalid, and so does an empty collection on the next
    // line.
    assertFalse(isValid(reader.read("GEOMETRYCOLLECTION (POINT (1 1), POINT EMPTY)")));
    assertFalse(isValid(reader.read("GEOMETRYCOLLECTION EMPTY")));
    // The bowtie sits two collections deep, so the check has to go down through nested collections
    // to find it.
    assertFalse(isValid(reader.read("GEOMETRYCOLLECTION (GEOMETRYCOLLECTION (" + BOWTIE + "))")));
    assertTrue(isValid(reader.read("GEOMETRYCOLLECTION (POINT (1 1), MULTIPOLYGON ((" + SQUARE.substring(9) + "))")));
  }

  @Test
  public void sortableBytesAndHiveGeoIgnoreTheStartingVertex() {
    Geometry square = wkt2geometry(SQUARE);
    Geometry shifted = wkt2geometry("POLYGON ((10 10, 0 10, 0 0, 10 0, 10 10))");
    // This is checked first, because the two rings start at different vertices and the test
    // expects HiveGeo equality to change only after geometry2SortableBytes has run on both
    // geometries.
    assertNotEquals(new HiveGeo(square), new HiveGeo(shifted));
    assertArrayEquals(geometry2SortableBytes(square), geometry2SortableBytes(shifted));
    // The wrappers are now equal, so geometry2SortableBytes is expected to leave the geometries it
    // is given in a form that no longer depends on the starting vertex.
    assertEquals(new HiveGeo(square), new HiveGeo(shifted));
    // A HiveGeo is not expected to equal the bare Geometry it wraps.
    assertNotEquals(new HiveGeo(square), square);
    // toString is expected to give the WKT of the wrapped geometry.
    assertEquals("POINT (1 2)", new HiveGeo(wkt2geometry("POINT (1 2)")).toString());
  }
}
