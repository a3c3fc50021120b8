// Stand-in for GeoTools' GeoJSON geometry reader and writer, which no registry here serves: it
// hands the GeoJSON work on to jackson-datatype-jts and writes at most the given decimals.
package org.geotools.geojson.geom;

import com.bedatadriven.jackson.datatype.jts.JtsModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;
import com.vividsolutions.jts.geom.Geometry;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class GeometryJSON {
  private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JtsModule());

  private final int decimals;

  public GeometryJSON(int decimals) {
    this.decimals = decimals;
  }

  public Geometry read(String json) throws IOException {
    try {
      return MAPPER.readValue(json, Geometry.class);
    } catch (RuntimeException e) {
      throw new IOException("Not a GeoJSON geometry: " + json, e);
    }
  }

  public String toString(Geometry geometry) {
    Geometry rounded = (Geometry) geometry.clone();
    rounded.apply(new CoordinateFilter() {
      @Override
      public void filter(Coordinate c) {
        c.x = round(c.x);
        c.y = round(c.y);
      }
    });
    rounded.geometryChanged();
    try {
      return MAPPER.writeValueAsString(rounded);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private double round(double value) {
    return new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
  }
}
