/*
 * Holds one user's activity counts as five AtomicIntegers, each starting at zero, so threads
 * sharing one object can step them without locks. Getters return the live counter objects, and
 * setters replace them outright.
 */
package org.apache.hadoop.hive.task;

import java.util.concurrent.atomic.AtomicInteger;

public class TopUserInfo {
    private String userName;
    private AtomicInteger backgroundNum;
    private AtomicInteger handlerNum;
    private AtomicInteger metastoreNum;
    private AtomicInteger jobsNum;
    private AtomicInteger hdfsFileNum;
    
    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return the backgroundNum
     */
    public AtomicInteger getBackgroundNum() {
        return backgroundNum;
    }

    /**
     * @param backgroundNum the backgroundNum to set
     */
    public void setBackgroundNum(AtomicInteger backgroundNum) {
        // Setting swaps the whole counter object. A thread still holding the old one from a getter
        // keeps updating a counter this object no longer reads.
        this.backgroundNum = backgroundNum;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the handlerNum
     */
    public AtomicInteger getHandlerNum() {
        return handlerNum;
    }

    /**
     * @param handlerNum the handlerNum to set
     */
    public void setHandlerNum(AtomicInteger handlerNum) {
        this.handlerNum = handlerNum;
    }

    /**
     * @return the metastoreNum
     */
    public AtomicInteger getMetastoreNum() {
        return metastoreNum;
    }

    /**
     * @param metastoreNum the metastoreNum to set
     */
    public void setMetastoreNum(AtomicInteger metastoreNum) {
        this.metastoreNum = metastoreNum;
    }

    /**
     * @return the jobsNum
     */
    public AtomicInteger getJobsNum() {
        return jobsNum;
    }

    /**
     * @param jobsNum the jobsNum to set
     */
    public void setJobsNum(AtomicInteger jobsNum) {
        this.jobsNum = jobsNum;
    }

    /**
     * @return the hdfsFileNum
     */
    public AtomicInteger getHdfsFileNum() {
        return hdfsFileNum;
    }

    /**
     * @param hdfsFileNum the hdfsFileNum to set
     */
    public void setHdfsFileNum(AtomicInteger hdfsFileNum) {
        this.hdfsFileNum = hdfsFileNum;
    }
    /**
     * Package-private, so only code in this package creates instances. AppManagerImpl sets the
     * user name right after construction.
     */
    TopUserInfo(){
        backgroundNum = new AtomicInteger(0);
        handlerNum = new AtomicInteger(0);
        metastoreNum = new AtomicInteger(0);
        jobsNum = new AtomicInteger(0);
        hdfsFileNum = new AtomicInteger(0);
    }
    
    public void backgroundIncrement(){
        backgroundNum.incrementAndGet();
    }
    public void handlerIncrement(){
        handlerNum.incrementAndGet();
    }
    public void metastoreIncrement(){
        metastoreNum.incrementAndGet();
    }
    /**
     * Decrements have no lower bound, so a counter goes negative once decrements outnumber
     * increments.
     */
    public void backgroundDecrement(){
        backgroundNum.decrementAndGet();
    }
    public void handlerDecrement(){
        handlerNum.decrementAndGet();
    }
    public void metastoreDecrement(){
        metastoreNum.decrementAndGet();
    }
    
    
    /**
     * Steps by exactly one. jobAdd below adds any delta, including a negative one.
     */
    public void jobIncrement(){
        jobsNum.incrementAndGet();
    }
   
    public void jobDecrement(){
        jobsNum.decrementAndGet();
    }
    

    /**
     * AppManagerImpl reads hdfsFileNum only for its debug log and never changes it.
     */
    public void hdfsFileIncrement(){
        hdfsFileNum.incrementAndGet();
    }
    
    public void hdfsFileDecrement(){
        hdfsFileNum.decrementAndGet();
    }
    
    /**
     * addAndGet makes the add atomic, but the int wraps silently on overflow: Integer.MAX_VALUE
     * plus 1 gives Integer.MIN_VALUE.
     */
    public void jobAdd(int delta){
        jobsNum.addAndGet(delta);
    }
    public void hdfsFileAdd(int num){
        hdfsFileNum.addAndGet(num);
    }
}
