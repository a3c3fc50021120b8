/**
 * Attaches version and build details (revision, branch, builder, build time, repository and source
 * checksum) to the org.apache.hive.common package through a package-level annotation.
 */
@HiveVersionAnnotation(version = "2.3.7-mapr-2009", shortVersion = "2.3.0-mapr", revision = "85626cd0a0628bb7cf5bfc3b4d60684aad09ed00", branch = "(HEAD detached at 2.3.7-mapr-2009)", user = "root", date = "Wed Sep 9 08:04:28 PDT 2020", url = "git://build-host.example/root/opensource/mapr-hive-2.3/dl/mapr-hive-2.3", srcChecksum = "85ef4a282b55a2299d37189645f4f851")
package org.apache.hive.common;
