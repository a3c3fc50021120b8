/*
 * Runtime-retained package annotation holding build metadata as strings: version, short version,
 * revision, branch, user, date, URL and source checksum.
 */
package org.apache.hive.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Build metadata, set on the package in package-info.java.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PACKAGE)
public @interface HiveVersionAnnotation {
  String version();

  String shortVersion();

  String revision();

  String branch();

  String user();

  String date();

  String url();

  String srcChecksum();
}
