package org.apache.hadoop.hive.task;

/**
 * Entry of the per-query table. The mutable mapNum is updated in place by
 * AppManagerImpl.recordHql, without synchronization.
 */
public class HqlStatus {
    private String userName;
    private String hql;
    private int mapNum;
    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }
    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }
    /**
     * @return the hql
     */
    public String getHql() {
        return hql;
    }
    /**
     * @param hql the hql to set
     */
    public void setHql(String hql) {
        this.hql = hql;
    }
    /**
     * @return the mapNum
     */
    public int getMapNum() {
        return mapNum;
    }
    /**
     * @param mapNum the mapNum to set
     */
    public void setMapNum(int mapNum) {
        this.mapNum = mapNum;
    }
    
    public HqlStatus(String userName,String hql,int mapNum){
        this.userName = userName;
        this.hql = hql;
        this.mapNum = mapNum;
    }
}
