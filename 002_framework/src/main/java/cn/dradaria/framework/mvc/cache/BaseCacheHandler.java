/*
 * Caches values under keys in a main namespace and keeps marker entries for the entities each
 * value contains in a separate entity namespace, so that a change to any of those entities makes
 * the value stale. set stores the value with the entity keys taken from its type's CacheEntityTree
 * and then places markers for those keys. get reads the main entry and rejects it when one of its
 * markers is newer than it, deleted or past its time. deleteEntity and updateEntity rewrite an
 * existing marker with the current time, so values written in an earlier second fail that check.
 * Building entries, storage and expiry tests are left to subclasses through the four abstract
 * methods.
 */
package cn.dradaria.framework.mvc.cache;

import cn.dradaria.framework.exception.TerminationException;
import cn.dradaria.framework.util.DateUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public abstract class BaseCacheHandler implements CacheHandler{
    protected static Logger log = Logger.getLogger(RedisCacheHandler.class);
    /**
     * Namespace names passed to the abstract storage methods: this one holds the cached values,
     * the next one holds the per-entity markers.
     */
    protected final String cache = "@cache:main";
    protected final String entity = "@cache:entity";
    /**
     * 60 * 60 * 24 = 86400.
     */
    public static int defaultTimeout = 60 * 60 * 24;

    public Object get(Type type, Cacheable cacheable) throws TerminationException {
        String key = cacheable.cacheKey();
        if(StringUtils.isEmpty(key)){
            log.error("Cache key is empty");
            return null;
        }
        // getCaches returns one slot per key in the order given, with null for a key that has no
        // entry, so a single key is read from index 0.
        CacheObject cache = getCaches(this.cache,key)[0];
        if(cache == null || cache.isDelete() || cache.isTimeout()){
            return null;
        }
        String[] entityKeys = cache.getEntityKeys();
        // A value that contains no entities is judged only by its own entry.
        if(entityKeys.length > 0){
            if(hasInvalidEntity(entityKeys,cache.getTime(),cache.getExpireTime())){
                return null;
            }
        }
        return cache.toObject(type);
    }

    /**
     * A missing marker does not invalidate the value, and neither does an older marker that has
     * not timed out. A marker that has timed out invalidates it, and so does a marker written
     * after the value. A marker written in the same second invalidates it if it is deleted or has
     * timed out against the value's expire time. Example: for a value with time 1000, a marker
     * with time 1005 returns true, and a live marker with time 990 is passed over.
     */
    private boolean hasInvalidEntity(String[] entityKeys, int time, int expireTime) {
        for(CacheObject cache : getCaches(this.entity,entityKeys)){
            if(cache == null){
                continue;
            }
            if(cache.isTimeout()){
                return true;
            }
            if(cache.getTime() >= time){
                if(cache.getTime() > time){
                    return true;
                }
                if(cache.isDelete()){
                    return true;
                }
                if(cache.isTimeout(expireTime)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Trees come from the shared registry in CacheEntityTree, so each type is analysed once.
     */
    protected static CacheEntityTree getCacheEntityTree(Type type){
        return CacheEntityTree.get(type);

    }

    /**
     * A null value stores nothing. The main entry is saved before the markers, using the time and
     * expire that createCacheObject put on it.
     */
    public void set(Type type, Cacheable cacheable, Object value) throws TerminationException {
        if(value == null){
            return;
        }
        String key = cacheable.cacheKey();
        if(StringUtils.isEmpty(key)){
            log.error("Cache key is empty");
            return;
        }
        CacheEntityTree cacheEntityTree = getCacheEntityTree(type);
        String[] entityKeys = cacheEntityTree.getEntityKeys(value);
        CacheObject cache = createCacheObject(key,value,entityKeys,DateUtil.nowSeconds(),cacheable.cacheExpire());
        saveCaches(this.cache,cache);
        if(entityKeys.length > 0 ){
            placeEntity(entityKeys,cache.getTime(),cache.getExpire());
        }
    }

    /**
     * Removes only the main entry; the entity markers it referenced stay in place.
     */
    public void delete(String key) {
        deleteCaches(cache,key);
    }

    /**
     * A marker is written only where there is none or where the existing one has timed out. A live
     * marker is left untouched so that a newer time from updateEntity or deleteEntity is not
     * overwritten. If the read fails, every slot is treated as missing and every marker is
     * written.
     */
    private void placeEntity(String[] keys, int time,int expire) {
        List<CacheObject> placeCaches = new ArrayList<>();
        CacheObject[] caches = null;
        try{
            caches = getCaches(this.entity,keys);
        }catch (Exception e){
            log.error(e.getMessage(),e);
            caches = new CacheObject[keys.length];
        }
        int keyIndex =0;
        for(CacheObject cache : caches){
            // keyIndex keeps keys aligned with the slots that getCaches returned.
            String key = keys[keyIndex++];
            int cacheTime = time, cacheExpire = expire;
            if(cache != null){
                if(!cache.isTimeout()){//有效的Entity不更新
                    continue;
                }
                // An older expired marker keeps its earlier time and its expire grows by the gap,
                // so the sum stays the same. Example: time 1000, expire 600, old marker time 900
                // gives 900 and 700, and 900 + 700 = 1000 + 600.
                if(cache.getTime() < time){
                    cacheTime = cache.getTime();
                    cacheExpire += (time - cache.getTime());
                }
            }
            // A marker carries an empty value and no entity keys; only its time, expire and state
            // matter.
            cache = createCacheObject(key,"",new String[0],cacheTime,cacheExpire);
            placeCaches.add(cache);
        }
        if(!placeCaches.isEmpty()){
            saveCaches(this.entity,placeCaches.toArray(new CacheObject[placeCaches.size()]));
        }
    }

    /**
     * Only an entity that already has a marker is recorded. The marker is rewritten with the
     * current time and expire -1, and false is returned when no marker existed.
     */
    public boolean deleteEntity(Class<?> entity, String id) {
        CacheObject cache = getCaches(this.entity,CacheEntityTree.getEntityKey(entity,id))[0];
        if(cache == null){
            return false;
        }
        cache = createCacheObject(CacheEntityTree.getEntityKey(entity,id),"",new String[0],DateUtil.nowSeconds(),-1);
        saveCaches(this.entity,cache);
        return true;
    }

    /**
     * Same as deleteEntity, but the new marker carries the caller's expire instead of -1.
     */
    public boolean updateEntity(Class<?> entity, String id, int expire) {
        CacheObject cache = getCaches(this.entity,CacheEntityTree.getEntityKey(entity,id))[0];
        if(cache == null){
            return false;
        }
        cache = createCacheObject(CacheEntityTree.getEntityKey(entity,id),"",new String[0],DateUtil.nowSeconds(),expire);
        saveCaches(this.entity,cache);
        return true;
    }

    protected abstract CacheObject createCacheObject(String key,Object value,String[] entityKeys,int time,int expire);

    protected abstract void saveCaches(String nameSpace, CacheObject... objects);

    /**
     * Must return an array the same length and order as keys, with null where an entry is absent,
     * because get, deleteEntity and placeEntity index into it.
     */
    protected abstract CacheObject[] getCaches(String nameSpace, String... keys);

    protected abstract void deleteCaches(String nameSpace,String... keys);
}
