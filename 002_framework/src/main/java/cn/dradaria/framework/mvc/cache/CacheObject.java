/*
 * Base for one cache entry: a key, its value, the second it was written (time) and its lifetime in
 * seconds (expire). Subclasses decide how the value is turned back into a typed object and which
 * entity keys it references. Expiry checks use time plus expire, and an expire of -1 marks the
 * entry as deleted. A shared static table maps collection interfaces to the concrete classes used
 * when values are rebuilt.
 */
package cn.dradaria.framework.mvc.cache;

import cn.dradaria.framework.core.PaginatedList;
import cn.dradaria.framework.core.PaginatedListImpl;
import cn.dradaria.framework.util.ClassUtils;
import cn.dradaria.framework.util.DateUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 缓存的主数据对象
 */
public abstract class CacheObject {
  
  protected static Logger log = Logger.getLogger(CacheObject.class);
  
  /**
   * Static and shared by every subclass; addInterfaceImpl replaces an existing mapping, and
   * getInterfaceImpl returns null for an interface that was never registered.
   */
  protected static Map<Class<?>, Class<?>> IMPLMAP = new HashMap<>();
  static {
    IMPLMAP.put(List.class, ArrayList.class);
    IMPLMAP.put(Set.class, HashSet.class);
    IMPLMAP.put(Map.class, HashMap.class);
    IMPLMAP.put(PaginatedList.class, PaginatedListImpl.class);
  }

  public static void addInterfaceImpl(Class<?> inter, Class<?> impl) {
    IMPLMAP.put(inter, impl);
  }
  
  public static Class<?> getInterfaceImpl(Class<?> inter) {
    return IMPLMAP.get(inter);
  }
  
  public CacheObject(String key, Object value, int time, int expire) {
    this.key = key;
    this.value = value;
    this.time = time;
    this.expire = expire;
  }

  protected final String key;
  protected Object value;
  protected final int time;
  protected final int expire;

  public String getKey() {
    return key;
  }

  public Object getValue() {
    return value;
  }
  
  public int getTime() {
    return time;
  }
  
  public int getExpire() {
    return expire;
  }
  
  public int getExpireTime() {
    return time + expire;
  }

  public boolean isTimeout() {
    return isTimeout(DateUtil.nowSeconds());
  }
  
  public boolean isDelete() {
    if (expire == -1)
      return true;
    return false;
  }

  /**
   * Times out only strictly after the expiry second: with time 1000 and expire 60 the entry is
   * still valid at 1060 and times out at 1061.
   */
  public boolean isTimeout(int time) {
    if (time > getExpireTime())
      return true;
    return false;
  }
  
  public Object toObject(Type type) {
    Class<?> clazz = ClassUtils.getClassType(type);
    Class<?> actualType = null;
    // Collections pass their first type argument and maps the argument at index 1, so the subclass
    // can rebuild their contents; all other types pass null.
    if (Collection.class.isAssignableFrom(clazz)) {
      actualType = ClassUtils.getActualType(type);
    } else if (Map.class.isAssignableFrom(clazz)) {
      actualType = ClassUtils.getActualType(type, 1);
    }
    return toObject(clazz, actualType);
  }
  
  public <T> T toObject(Class<T> clazz) {
    return toObject(clazz, null);
  }
  
  public abstract <T> T  toObject(Class<T> clazz, Class<?> actualType);
  
  public abstract String[] getEntityKeys();
  
  /**
   * One day in seconds (86400).
   */
  public static final int EXPIRE = 24 * 60 * 60;

}
