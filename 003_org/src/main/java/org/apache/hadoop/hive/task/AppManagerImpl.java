/*
 * Keeps in-memory bookkeeping: a set of normalized application IDs, map counts per query, activity
 * counters per user and split file counts per statement. record and remove maintain the ID set.
 * killUnmanagedApps lists the current user's unfinished YARN applications and kills each one whose
 * ApplicationId string is not in that set, so an application must be recorded before a scan runs
 * or it is killed. The counter maps are ConcurrentHashMaps shared by all callers. getAllTableInfos
 * and getUserInfo hand out copies, while getHqlSplitInfo returns the live map, and each clear
 * method empties one map wholesale.
 */
package org.apache.hadoop.hive.task;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hive.common.util.ApplicationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @description: AppManagerImpl.java
 *
 */
public class AppManagerImpl implements AppManager {
    
    private static final Logger LOG = LoggerFactory.getLogger(AppManagerImpl.class);

    /**
     * The HiveConf instance, taken from the passed config or created fresh.
     */
    private HiveConf config = null;

    /**
     * The normalized IDs of all recorded running applications.
     */
    private Set<String> runningApps = null;

    /**
     * The running Hql infos.
     * format queryId -> HqlStatus
     */
    private ConcurrentMap<String,HqlStatus> hqlCounter = null;
    
    /**
     * The per-user infos.
     * format userName -> TopUserInfo
     */
    private ConcurrentMap<String,TopUserInfo> userInfo = null;
    
    /**
     * The split infos.
     * format hql -> splitFileNum
     */
    private ConcurrentMap<String,Integer> hqlSplitInfo = null;

    private Set<String> hdfsPath = null;

    /**
     * A null config falls back to a new HiveConf, which killUnmanagedApps later passes to the YARN
     * client. All fields start null, so every null check here passes and each instance gets its
     * own empty collections.
     */
    public AppManagerImpl(HiveConf config) {
        LOG.info("----->AppManagerImpl init<-----");
        
        // Set the configuration.
        this.config = (null == config) ? new HiveConf() : config;

        // Wrapped as synchronized because record and remove may run on many threads while
        // killUnmanagedApps calls contains.
        this.runningApps = Collections.synchronizedSet(new HashSet<String>());
        if (null == hqlCounter) {
            hqlCounter = new ConcurrentHashMap<String,HqlStatus>();
        }
        if(null ==userInfo){
            userInfo = new ConcurrentHashMap<String,TopUserInfo>();
        }
        if(null ==hqlSplitInfo){
            hqlSplitInfo = new ConcurrentHashMap<String,Integer>();
        }
        if (null == this.hdfsPath) {
            this.hdfsPath = Collections
            .synchronizedSet(new HashSet<String>());
        }
    }

    @Override
    public void record(String appID) {
        // A null result from normalization is ignored. remove normalizes the same way, so both
        // calls work on the same key.
        appID = ApplicationUtils.normalizedJobID( appID );
        
        if (null==appID) {
            return;
        }
        this.runningApps.add(appID);
    }

    @Override
    public void remove(String appID) {
        appID = ApplicationUtils.normalizedJobID( appID );
        
        if (null == appID) {
            return;
        }

        this.runningApps.remove(appID);
    }

    @Override
    public synchronized void recordHql(String queryId, String userName, String hql, int mapNum) {
        // Synchronized, so the check and the update of concurrent calls for the same queryId do
        // not interleave and no count is lost. Example: existing mapNum 3, then
        // recordHql(q, ..., 5), gives 8.
        if(hqlCounter.containsKey(queryId)){
            HqlStatus hqlStatus = hqlCounter.get(queryId);
            hqlStatus.setMapNum(hqlStatus.getMapNum() + mapNum);
            hqlCounter.put(queryId, hqlStatus);
            
        }else{
            // The first call for a queryId stores its userName and hql. Later calls only add to
            // mapNum and keep the first userName and hql.
            HqlStatus hqlStatus = new HqlStatus(userName,hql,mapNum);
            LOG.debug("Record user information userName:{},mapNum:{}",userName,mapNum);
            hqlCounter.put(queryId, hqlStatus);
        }
    }

    /**
     * Drops the whole entry for queryId whatever mapNum is passed. userName, hql and mapNum are
     * only logged.
     */
    @Override
    public void removeHql(String queryId, String userName, String hql, int mapNum) {
        LOG.debug("Remove user information userName:{},mapNum:{}", userName, mapNum);
        hqlCounter.remove(queryId);
        
    }
    
    @Override
    public void recordUserInfo(String userName, String type) {
        // Delegates with num 1, so a Job call here raises jobsNum by one, the same step the other
        // types take.
        recordUserInfo(userName, type, 1);
    }

    @Override 
    public void recordUserInfo(String userName, String type, int num) {
        // A null userName is logged and skipped, since ConcurrentHashMap rejects null keys.
        if (null == userName) {
      	    LOG.error("Illegal argument recordInternal userName is null");
            return;
    	}
        
        // putIfAbsent keeps the first TopUserInfo made for a new user, so concurrent first calls
        // all count on the same object.
        TopUserInfo user = this.userInfo.get(userName);
        if (null == user) {
            user = new TopUserInfo();
            user.setUserName(userName);
            TopUserInfo prior = this.userInfo.putIfAbsent(userName, user);
            user = (null == prior) ? user : prior;
        }
        // A null type makes this String switch throw NullPointerException. Only Job uses num; the
        // other three types always step by one. Example: recordUserInfo(u, "Job", 4) raises
        // jobsNum by 4.
        switch (type) {
        case "Background":
      	    user.backgroundIncrement();
            break;
        case "Handler":
       	    user.handlerIncrement();
            break;
        case "MetaStore":
            user.metastoreIncrement();
            break;
        case "Job":
            user.jobAdd(num);
            break;
        default:
            LOG.warn("AppManagerImpl: No User Type Info");
            break;
        }
        // The counters were already changed in place. This put re-inserts the same object, which
        // also restores the entry if clearUser ran after the lookup above.
        this.userInfo.put(userName, user);
        // Print debug log
        LOG.debug("Record user:["+userName+"]," +
            " background:["+user.getBackgroundNum()+"]," + 
            " handler:["+user.getHandlerNum()+"]," + 
            " metaStore:["+user.getMetastoreNum()+"]," + 
            " job:["+user.getJobsNum()+"],"+
            " hdfsFile:["+user.getHdfsFileNum()+"]");
    }
    
    @Override
    public void removeUserInfo(String userName, String type){
        if (null == userName) {
      	    LOG.error("Illegal argument recordInternal userName is null");
            return;
    	}
        // An unknown user is skipped, not created, so a remove before any record leaves no entry
        // behind.
        TopUserInfo user = this.userInfo.get(userName);
        if (null == user) {
            return;
        }
        // Job here always drops by one, unlike recordUserInfo, which adds num. Counters go below
        // zero if removes outnumber records.
        switch (type) {
        case "Background":
      	    user.backgroundDecrement();
            break;
        case "Handler":
       	    user.handlerDecrement();
            break;
        case "MetaStore":
            user.metastoreDecrement();
            break;
        case "Job":
            user.jobDecrement();
            break;
        default:
            LOG.warn("AppManagerImpl: No User Type Info");
            break;
        }
        this.userInfo.put(userName, user); 
        // Print debug log
        LOG.debug("Remove user:["+userName+"]," +
            " background:["+user.getBackgroundNum()+"]," + 
            " handler:["+user.getHandlerNum()+"]," + 
            " metaStore:["+user.getMetastoreNum()+"]," + 
            " job:["+user.getJobsNum()+"],"+
            " hdfsFile:["+user.getHdfsFileNum()+"]");
    }
    
    @Override
    public void killUnmanagedApps() {
        // A new client is created, started and stopped on every call. The finally block stops it
        // even when listing fails.
        YarnClient yarnClient = YarnClient.createYarnClient();
        yarnClient.init(config);
        yarnClient.start();
        try {
            Set<String> user = Collections.singleton(UserGroupInformation.getCurrentUser().getShortUserName());
            EnumSet<YarnApplicationState> unfinished = EnumSet.of(YarnApplicationState.NEW,
                YarnApplicationState.NEW_SAVING, YarnApplicationState.SUBMITTED,
                YarnApplicationState.ACCEPTED, YarnApplicationState.RUNNING);
            // Lists only applications owned by the current user's short name and in one of the
            // five not-yet-finished states. The null arguments leave queue and application type
            // unfiltered.
            for (ApplicationReport app : yarnClient.getApplications(null, user, null, unfinished)) {
                ApplicationId appID = app.getApplicationId();
                // An application is kept only if its ApplicationId.toString() exactly equals a
                // recorded ID; every other listed application is killed.
                if (this.runningApps.contains(appID.toString())) {
                    continue;
                }
                // A failed kill is logged and the loop moves on to the next application.
                try {
                    LOG.info("Kill unmanaged application " + appID);
                    yarnClient.killApplication(appID);
                } catch (YarnException | IOException e) {
                    LOG.error("Failed to kill application " + appID, e);
                }
            }
        } catch (YarnException | IOException e) {
            LOG.error("Failed to list the applications", e);
        } finally {
            yarnClient.stop();
        }
    }
    
    @Override
    public Set<String> getAllRunningAppIDs() {
        // Returns a new HashSet, so changes the caller makes do not reach the manager's set.
        return new HashSet<String>(this.runningApps);
    }

    @Override
    public Map<String,HqlStatus> getAllTableInfos() {
        if(null == hqlCounter){
            hqlCounter = new ConcurrentHashMap<String,HqlStatus>();
        }
        // The copy is shallow. Its HqlStatus values are the same objects recordHql keeps updating.
        return new ConcurrentHashMap<String,HqlStatus>(hqlCounter);
    }
    
    @Override
    public Map<String,TopUserInfo> getUserInfo() {
        if(null == this.userInfo){
            this.userInfo = new ConcurrentHashMap<String,TopUserInfo>();
        }
        // The TopUserInfo values are shared with the manager, so counts read through this copy
        // keep changing.
        return new ConcurrentHashMap<String,TopUserInfo>(this.userInfo);
    }

    @Override
    public void clearTableMapInfo(){
        this.hqlCounter.clear();
    }
    
    @Override
    public void clearUser(){
        this.userInfo.clear();
    }

    @Override
    public void recordHqlSplit(String hql,int splitFileNum){
        LOG.debug("Record hdfs split file information hql:{}, splitFileNum:{}",hql,splitFileNum);
        // A later call for the same hql replaces the stored count rather than adding to it.
        this.hqlSplitInfo.put(hql,splitFileNum);
    }
    @Override
    public Map getHqlSplitInfo(){
        if(null == this.hqlSplitInfo){
            this.hqlSplitInfo = new ConcurrentHashMap<String,Integer>();
        }
        // Unlike the other getters, returns the live map, so callers see later updates and can
        // change it.
        return this.hqlSplitInfo;
    }
    @Override
    public void clearSplitInfo(){
        this.hqlSplitInfo.clear();
    }
    
}
