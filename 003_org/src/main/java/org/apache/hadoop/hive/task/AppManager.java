package org.apache.hadoop.hive.task;

import java.util.Map;
import java.util.Set;

/**
 * @description: AppManager tracks running applications together with
 * per-query, per-user and split statistics.
 */
public interface AppManager {
 
  /**
   * Name under which an AppManager is expected to be stored, for example in HiveRegistry.
   */
  public String TASKKEEPER = "AppManager";

  /**
   * register the appId with the manager.
   */
  void record(String appId);

  /**
   * remove the appId from the manager.
   */
  void remove(String appId);

  Set<String> getAllRunningAppIDs();
  
  Map getAllTableInfos();
  Map getUserInfo();
  /**
   * Kill applications that are no longer managed.
   */
  void killUnmanagedApps();
  
  /**
   * Calls with the same queryId are meant to add their mapNum to the existing entry.
   */
  void recordHql(String queryId, String userName, String hql, int mapNum);
  
  void removeHql(String queryId, String userName, String hql, int mapNum);
  
  void recordUserInfo(String userName, String type);
  
  void recordUserInfo(String userName, String type, int num);
  
  void removeUserInfo(String userName, String type);
  
  void clearTableMapInfo();
  
  void clearUser();
  
  /**
   * A later call with the same hql replaces the earlier count. It does not add to it.
   */
  void recordHqlSplit(String hql,int splitFileNum);
  
  Map getHqlSplitInfo();
  
  void clearSplitInfo();
 
}
