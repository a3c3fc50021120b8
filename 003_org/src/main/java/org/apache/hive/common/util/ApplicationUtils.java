package org.apache.hive.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for YARN application ids.
 */
public class ApplicationUtils {
  /**
   * Group 2 is the <clusterTimestamp>_<n> part that job and application ids share.
   */
  private static final Pattern JOB_OR_APP_ID = Pattern.compile("(job|application)_(\\d+_\\d+)");

  /**
   * Gives the application id for a MapReduce job id (job_&lt;clusterTimestamp&gt;_&lt;n&gt;) or an
   * application id of the same job, and null for anything else.
   */
  public static String normalizedJobID(String id) {
    if (id == null) {
      return null;
    }
    Matcher matcher = JOB_OR_APP_ID.matcher(id);
    // matches() needs the whole string: job_1700000000000_0001 gives
    // application_1700000000000_0001, while attempt_... or any extra suffix gives null.
    return matcher.matches() ? "application_" + matcher.group(2) : null;
  }
}
