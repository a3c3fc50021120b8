/*
 * Presents two HiveConf objects as one Properties view, with a delta layer over a shared layer.
 * Reads go through getProperty or getObjectMap. Keys in unsetKeys are always hidden. Otherwise
 * deltaConf answers first, and sharedConf is consulted only while cleared is false. Writes and
 * removals touch deltaConf alone. unset hides a shared key by adding it to unsetKeys, setProperty
 * reveals that one key again, and setCleared(false) reveals all of them.
 */
package org.apache.hadoop.hive.conf;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;

@SuppressWarnings("serial")
public class ConfWrapper  extends Properties {
  /**
   * Used for values and listings only while cleared is false; final parameters, resources and
   * unset read it regardless.
   */
  private HiveConf sharedConf;
  private HiveConf deltaConf;
  boolean cleared;
  /**
   * Keys hidden from every read even though sharedConf may still hold them.
   */
  private Set<String> unsetKeys;
  private String lastUnsetKey;
  public ConfWrapper(HiveConf sc, HiveConf dc){
    sharedConf = sc;
    deltaConf = dc;
    cleared = false;
    unsetKeys = new HashSet<String>();
  }

  @Override
  public synchronized String getProperty(String key) {
    if(unsetKeys.contains(key)) {
      return null;
    } else {
      // Example: shared a=1 and delta a=2 gives 2; with no a in delta it gives 1, or null once
      // cleared.
      String result = deltaConf.getInner(key);
      if(null == result && !cleared) {
        result = sharedConf.getInner(key);
      }

      return result;
    }
  }

  @Override
  public synchronized Object get(Object key) {
    // A non-String key fails the cast with ClassCastException.
    return getProperty((String)key);
  }

  @Override
  public synchronized Object setProperty(String key, String value) {

    if(unsetKeys.contains(key)) {
      unsetKeys.remove(key);
    }
    // Clearing this lets a later unset of the same key run again, e.g. unset x, set x, unset x.
    lastUnsetKey = null;

    return deltaConf.setInner(key, value);
  }

  @Override
  public synchronized Set<Map.Entry<Object, Object>> entrySet() {
    return getObjectMap().entrySet();
  }

  @Override
  public Object remove(Object key) {
    // Not recorded in unsetKeys, so a shared value for the key stays visible; always returns null.
    deltaConf.unset((String)key);
    return null;
  }

  @Override
  public synchronized Set<Object> keySet() {
    return getObjectMap().keySet();
  }

  @Override
  public Object clone() {
    // Returns deltaConf's properties, not a ConfWrapper.
    return deltaConf.getAllProperties();
  }

  @Override
  public Enumeration<Object> keys() {
    Properties props = new Properties();
    // Enumerates a copy of the merged map, not the live layers.
    props.putAll(getObjectMap());
    return props.keys();
  }

  @Override
  public synchronized boolean containsKey(Object key) {
    return keySet().contains(key);
  }

  public synchronized void setCleared(boolean isCleared) {
    this.cleared = isCleared;

    // Leaving cleared mode drops every hidden key, so shared values show again.
    if(!isCleared) {
      unsetKeys.clear();
      lastUnsetKey = null;
    }
  }

  /**
   * Delta entries are put last so they win over shared entries with the same key; as in
   * getProperty, shared entries are left out once cleared and unset keys are left out.
   */
  private Map<Object, Object> getObjectMap() {
    HashMap<Object, Object> map = new HashMap<Object, Object>();
    if(!cleared) {
      map.putAll(sharedConf.getPropertiesInner());
    }
    map.putAll(deltaConf.getPropertiesInner());
    map.keySet().removeAll(unsetKeys);
    return map;
  }

  public synchronized int getNumberOfProperties() {
    if(cleared) {
      // In cleared mode only delta entries are counted.
      return deltaConf.getPropertiesInner().size();
    } else {
      return getObjectMap().size();
    }
  }

  public Set<String> getFinalParameters() {
    Set<String> result = new HashSet<String>();
    result.addAll(sharedConf.getFinalParametersInner());
    // A union of both layers, whatever cleared is.
    result.addAll(deltaConf.getFinalParametersInner());
    return result;
  }

  public Map<String,String[]> getUpdatingResource() {
    Map<String, String[]> updatingResource = new ConcurrentHashMap<String, String[]>();
    updatingResource.putAll(sharedConf.getUpdatingResourceInner());
    // For a resource key held by both layers, the delta entry replaces the shared one.
    updatingResource.putAll(deltaConf.getUpdatingResourceInner());
    return updatingResource;
  }

  public synchronized void unset(String key) {
    // A repeated unset of the same key is skipped until the key is set again; only the single most
    // recent key is remembered.
    if (key.equals(this.lastUnsetKey)) {
      return; // dedupe consecutive unsets of same key
    }

    // Only keys that sharedConf answers for need hiding; a delta-only key is gone after
    // unsetInner.
    if (sharedConf.get(key) != null) {
      unsetKeys.add(key);
    }
    lastUnsetKey = key;
    deltaConf.unsetInner(key);
  }

  public ArrayList<Configuration.Resource> getResources() {
    ArrayList<Configuration.Resource> ret = new ArrayList<Configuration.Resource>();
    ret.addAll(sharedConf.getResourcesInner());
    ret.addAll(deltaConf.getResourcesInner());
    return ret;
  }
}
