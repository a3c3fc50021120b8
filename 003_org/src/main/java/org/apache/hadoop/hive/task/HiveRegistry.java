package org.apache.hadoop.hive.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HiveRegistry {
  /**
   * Shared by the whole process. A second register call with the same name replaces the first
   * object.
   */
  private static final Map<String,Object> registry = new ConcurrentHashMap<>(8);

  /*
  * return an object with the name if registered, else null
  * */
  public static Object getObject(String name) {
    // Throws NullPointerException for a null name, because this is a ConcurrentHashMap.
    return registry.get( name );
  }


  public static void register(String name, Object object) {
    registry.put( name, object );
  }

}
