/*
 * Wraps a JTS Geometry for serialization and comparison, delegating hashing, ordering and text
 * output to it and to HiveGeoUtils.
 */
package org.apache.hadoop.hive.common.type;

import com.vividsolutions.jts.geom.Geometry;

import java.io.Serializable;

import org.apache.hive.common.util.HiveGeoUtils;

public class HiveGeo implements Serializable, Comparable<HiveGeo> {
	protected Geometry geometry;

	public HiveGeo() {
	}

	public HiveGeo(Geometry g) {
		setValue(g);
	}

	public void setValue(Geometry g) {
		this.geometry = g;
	}

	public Geometry getValue() {
		return geometry;
	}

	public int hashCode() {
		return geometry.hashCode();
	}

	public String toString() {
		return HiveGeoUtils.geometry2wkt(geometry);
	}

	public int compareTo(HiveGeo o) {
		return geometry.compareTo(o.geometry);
	}

	public boolean equals(Object obj) {
		// Exact class match is required, so subclass instances never equal this class; equality
		// means compareTo returns zero.
		if (obj != null && obj.getClass() == getClass()) {
			return compareTo((HiveGeo) obj) == 0;
		}
		return false;
	}
}
