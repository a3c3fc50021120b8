/*
 * Exercises AppManagerImpl through the registry. It covers application ids, per-query records,
 * per-user counters and per-statement split counts, each with its record, remove and clear calls.
 */
package org.apache.hadoop.hive.task;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class AppManagerImplTest {
  @Test
  public void tracksAppsQueriesUsersAndSplits() {
    HiveRegistry.register(AppManager.TASKKEEPER, new AppManagerImpl(null));
    AppManager manager = (AppManager) HiveRegistry.getObject(AppManager.TASKKEEPER);

    // job_ ids are stored as application_ ids; the attempt_ id and null are dropped.
    manager.record("job_1700000000000_0001");
    manager.record("application_1700000000000_0002");
    manager.record("attempt_1700000000000_0003");
    manager.record(null);
    assertEquals(new HashSet<>(Arrays.asList("application_1700000000000_0001", "application_1700000000000_0002")),
        manager.getAllRunningAppIDs());
    manager.remove("application_1700000000000_0001");
    // Removal normalizes too, so the job_ form removes the application recorded above.
    manager.remove("job_1700000000000_0002");
    assertTrue(manager.getAllRunningAppIDs().isEmpty());

    // Records for the same query id add their map counts, 3 + 5 = 8, and keep the first user.
    manager.recordHql("q1", "ann", "select 1", 3);
    manager.recordHql("q1", "bob", "select 2", 5);
    HqlStatus status = (HqlStatus) manager.getAllTableInfos().get("q1");
    assertEquals(8, status.getMapNum());
    assertEquals("ann", status.getUserName());
    // One removal drops q1 entirely, even though two records were merged into it.
    manager.removeHql("q1", "ann", "select 1", 3);
    assertTrue(manager.getAllTableInfos().isEmpty());
    manager.recordHql("q2", "ann", "select 3", 1);
    manager.clearTableMapInfo();
    assertTrue(manager.getAllTableInfos().isEmpty());

    for (String type : new String[] {"Background", "Handler", "MetaStore", "Job", "Other"}) {
      manager.recordUserInfo("ann", type);
    }
    // Counts add up: Job ends at 1 + 4 - 1 = 4 and Handler at 1 - 1 = 0. Removing for bob, who has
    // no entry, creates none.
    manager.recordUserInfo("ann", "Job", 4);
    manager.removeUserInfo("ann", "Handler");
    manager.removeUserInfo("ann", "Job");
    manager.removeUserInfo("bob", "Job");
    TopUserInfo ann = (TopUserInfo) manager.getUserInfo().get("ann");
    assertEquals(1, ann.getBackgroundNum().get());
    assertEquals(0, ann.getHandlerNum().get());
    assertEquals(1, ann.getMetastoreNum().get());
    assertEquals(4, ann.getJobsNum().get());
    assertEquals(1, manager.getUserInfo().size());
    manager.clearUser();
    assertTrue(manager.getUserInfo().isEmpty());

    manager.recordHqlSplit("select 1", 3);
    manager.recordHqlSplit("select 1", 5);
    // After 3 and then 5 for the same statement, the entry holds 5, not the sum 8.
    assertEquals(5, manager.getHqlSplitInfo().get("select 1"));
    manager.clearSplitInfo();
    assertTrue(manager.getHqlSplitInfo().isEmpty());
  }
}
