package org.apache.hive.common.util;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;
import com.vividsolutions.jts.operation.valid.IsValidOp;

import java.io.IOException;

import org.geotools.geojson.geom.GeometryJSON;

/**
 * Static utility to convert between different geospatial formats
 */
public class HiveGeoUtils {
  /**
   * Decimal places GeometryJSON uses for coordinates when reading and writing.
   */
  public final static int DECIMAL_SIGS = 16;

  /**
   * Convert WKT to geometry according to JTS standards
   * @param wkt The wkt string
   * @return Null if not created, otherwise the created geometry
   */
  public static Geometry wkt2geometry(String wkt) {
    // 2^53 = 9007199254740992, the largest power of two for which every integer step still fits
    // exactly in a double.
    return wkt2geometry(wkt, 1L << 53); // precision scale of 2^53
  }

  /**
   * Convert WKT to geometry according to JTS standards
   * @param wkt The wkt string
   * @param precisionScale Scale of the precision on this geometry, as per JTS standards
   * @return Null if not created, otherwise the created geometry
   */
  public static Geometry wkt2geometry(String wkt, double precisionScale) {
    if(null == wkt || wkt.isEmpty()) {
      return null;
    }

    try {
      GeometryFactory factory = new GeometryFactory(new PrecisionModel(precisionScale));
      WKTReader reader = new WKTReader(factory);

      Geometry geometry = reader.read(wkt);
      // Empty geometries are treated as no result, the same as a parse failure.
      if(null == geometry || geometry.isEmpty()) {
        return null;
      }
      // Invalid shapes also give null, so callers only ever receive null or a geometry that passed
      // isValid.
      return isValid(geometry) ? geometry : null;
    } catch(ParseException e) {
      return null;
    }
  }

  /**
   * Convert geometry to its WKT form
   */
  public static String geometry2wkt(Geometry geometry) {
    if(null == geometry) {
      return null;
    }

    WKTWriter writer = new WKTWriter();
    return writer.write(geometry);
  }

  /**
   * normalize() puts the geometry into a canonical order so equal shapes write the same WKB bytes;
   * the argument is changed in place.
   */
  public static byte[] geometry2SortableBytes(Geometry geometry) {
    if(null != geometry) {
      geometry.normalize();
    }

    return HiveGeoUtils.geometry2wkb(geometry);
  }

  /**
   * Uses Java Topology Suite to convert wkb to Geometry, default precision scale of 2^53
   * @param wkb The Well Known Binary input
   * @return Null if WKB is empty, or it could not be converted, else a corresponding Geometry
   */
  public static Geometry wkb2geometry(byte[] wkb) {
    return wkb2geometry(wkb, 1L << 53);
  }

  /**
   * Uses Java Topology Suite to convert wkb to Geometry
   * @param wkb The Well Known Binary input
   * @param precisionScale Scale of the precision on this geometry, as per JTS standards
   * @return Null if WKB is empty, or it could not be converted, else a corresponding Geometry
   */
  public static Geometry wkb2geometry(byte[] wkb, double precisionScale) {
    if(null == wkb) {
      return null;
    } else if(wkb.length == 0) {
      return null;
    }

    GeometryFactory factory = new GeometryFactory(new PrecisionModel(precisionScale));

    WKBReader wkbReader = new WKBReader(factory);
    try {
      Geometry geometry = wkbReader.read(wkb);
      // No isValid check here, unlike the WKT path, so invalid shapes read from WKB are returned.
      if(null == geometry || geometry.isEmpty()) {
        return null;
      }
      return geometry;
    } catch(Exception e) {
      return null;
    }
  }

  /**
   * Returns byte array wkb representation of the input Geometry.
   * @param geometry The input geometry
   * @return According wkb form of geometry, null if input is null
   */
  public static byte[] geometry2wkb(Geometry geometry) {
    if(null == geometry) {
      return null;
    }

    WKBWriter wkbWriter = new WKBWriter();
    return wkbWriter.write(geometry);
  }

  /**
   * Converts geoJson string to Geometry object
   * @param json Input geoJson string
   * @return Null if invalid input, else corresponding Geometry
   */
  public static Geometry geoJson2geometry(String json) {
    if(null == json || json.isEmpty()) {
      return null;
    }
    try {
      // transform input geoJson into compatible form
      json = json.toLowerCase()
          .replaceAll("multipoint", "MultiPoint")
          .replaceAll("multilinestring", "MultiLineString")
          .replaceAll("multipolygon", "MultiPolygon")
          .replaceAll("geometrycollection", "GeometryCollection")
          .replaceAll("point", "Point")
          .replaceAll("linestring", "LineString")
          .replaceAll("polygon", "Polygon");
      GeometryJSON geoJson = new GeometryJSON(DECIMAL_SIGS);
      Geometry geometry = geoJson.read(json);
      if(null == geometry || geometry.isEmpty()) {
        return null;
      } else {
        return geometry;
      }
    } catch(IOException e) {
      return null;
    }
  }

  /**
   * Converts Geometry object to its GeoJSON representation
   *
   * @return The corresponding GeoJSON representation, null if input is null
   */
  public static String geometry2geoJson(Geometry geometry) {
    if(geometry == null) {
      return null;
    }
    GeometryJSON geoJson = new GeometryJSON(DECIMAL_SIGS);
    return geoJson.toString(geometry);
  }

  /**
   * Test if geometry is syntactically and semantically correct, expensive operation
   * @param geometry input Geometry object
   * @return True if geometry is valid, false if shape object doesn't fall in the right parameters
   */
  public static boolean isValid(Geometry geometry) {
    // GeometryCollection instances (the Multi* types included) are checked member by member; a
    // Polygon or MultiPolygon is then checked whole, so overlapping members are caught too. Other
    // geometries return true with no IsValidOp run.
    IsValidOp isValidOp = null;

    if(geometry instanceof GeometryCollection) {
      GeometryCollection geometryCollection = (GeometryCollection)geometry;
      int num = geometryCollection.getNumGeometries();
      // A collection with no members counts as invalid.
      if(num == 0) {
        return false;
      }
      for(int i = 0; i < num; i++) {
        Geometry geom = geometryCollection.getGeometryN(i);
        // One empty member makes the whole collection invalid.
        if(geom.isEmpty()) {
          return false;
        }
        // Nested collections are checked by recursion; Multi* types are GeometryCollection
        // subclasses, so they also land in this branch.
        if (geom instanceof GeometryCollection) {
          if(!isValid(geom)) {
            return false;
          }

        } else if (geom instanceof MultiPoint) {
          if (geom.getNumGeometries() == 0) {
            return false;
          }

        } else if (geom instanceof MultiLineString) {
          if (geom.getNumGeometries() == 0) {
            return false;
          }
        } else if (geom instanceof MultiPolygon) {
          if (geom.getNumGeometries() == 0) {
            return false;
          } else {
            isValidOp = new IsValidOp(geom);
            if(!isValidOp.isValid()) {
              return false;
            }
          }
        } else if (geom instanceof Polygon) {
          isValidOp = new IsValidOp(geom);
          if(!isValidOp.isValid()) {
            return false;
          }
        }
      }
    }
    if(geometry instanceof Polygon || geometry instanceof MultiPolygon) {
      isValidOp = new IsValidOp(geometry);
      return isValidOp.isValid();
    }
    return true;
  }
}
