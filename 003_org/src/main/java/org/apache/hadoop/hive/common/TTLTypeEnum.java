/*
 * Defines two action constants, each holding a string equal to its own constant name. getEnum
 * turns such a string back into its constant.
 */
package org.apache.hadoop.hive.common;

/**
 *
 * @Description 分区生命周期的动作类型
 * 
 */
public enum TTLTypeEnum {
	
	
	PARTITIONS_FROZEN("PARTITIONS_FROZEN"),
	PARTITIONS_UNFROZEN("PARTITIONS_UNFROZEN");
	
	 private String name;

	 TTLTypeEnum(String name) {
	        this.name = name;
	   }

	 public String getName() {
	        return name;
	   }

	/**
	 * Matches only the exact case-sensitive string. Null or any other text, e.g.
	 * "partitions_frozen", returns null.
	 */
	public static TTLTypeEnum getEnum(String name) {
		if (PARTITIONS_FROZEN.getName().equals(name)) {
			return PARTITIONS_FROZEN;
		} else if(PARTITIONS_UNFROZEN.getName().equals(name)){
			return PARTITIONS_UNFROZEN;
		}
		return null;
	}
   
   @Override
    public String toString() {
    final StringBuffer sb = new StringBuffer( "TTLTypeEnum{" );
    sb.append( "name='" ).append( name ).append( '\'' );
    sb.append( '}' );
    return sb.toString();
  }
}
