/*
 * Runs AppKillerThread against a MiniYARNCluster with one ResourceManager and two submitted
 * applications, one of them recorded in an AppManagerImpl. It checks that only the unrecorded
 * application is killed.
 */
package org.apache.hadoop.hive.task;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.junit.Test;

public class AppKillerThreadTest {
  @Test
  public void killsOnlyTheApplicationsThatAreNotRecorded() throws Exception {
    YarnConfiguration yarnConf = new YarnConfiguration();
    yarnConf.set(YarnConfiguration.RM_BIND_HOST, "127.0.0.1");
    // No NodeManager: submitted applications wait in ACCEPTED.
    MiniYARNCluster cluster = new MiniYARNCluster("AppKillerThreadTest", 0, 1, 1);
    cluster.init(yarnConf);
    cluster.start();
    HiveConf conf = new HiveConf();
    // Copies the cluster's settings, including the ResourceManager address, into the HiveConf used
    // by both the YARN client and the manager.
    for (Map.Entry<String, String> entry : cluster.getConfig()) {
      conf.set(entry.getKey(), entry.getValue());
    }
    YarnClient client = YarnClient.createYarnClient();
    client.init(conf);
    client.start();
    try {
      ApplicationId recorded = submit(client);
      ApplicationId unrecorded = submit(client);
      AppManagerImpl manager = new AppManagerImpl(conf);
      // Recorded in job_ form; the manager stores it in application_ form, as AppManagerImplTest
      // shows.
      manager.record(recorded.toString().replace("application_", "job_"));

      AppKillerThread killer = new AppKillerThread(manager, "app-killer");
      killer.start();
      // join returns only once the thread has ended, so its work is done before the application
      // states are read.
      killer.join();

      assertEquals(YarnApplicationState.KILLED, client.getApplicationReport(unrecorded).getYarnApplicationState());
      assertEquals(YarnApplicationState.ACCEPTED, client.getApplicationReport(recorded).getYarnApplicationState());
    } finally {
      client.stop();
      cluster.stop();
    }
  }

  /**
   * Asks for 128 MB and one vcore for an application master that would run sleep 600; with no
   * NodeManager it stays unlaunched.
   */
  private static ApplicationId submit(YarnClient client) throws Exception {
    ApplicationSubmissionContext context = client.createApplication().getApplicationSubmissionContext();
    context.setResource(Resource.newInstance(128, 1));
    context.setAMContainerSpec(ContainerLaunchContext.newInstance(null, null,
        Collections.singletonList("sleep 600"), null, null, null));
    client.submitApplication(context);
    return context.getApplicationId();
  }
}
