/*
 * Works out, for a value class, which entity class it stands for and how to read that entity's id,
 * and caches the answer per class. create tries the sources in order: a @Cache annotation, then
 * for classes that are not EntityCaster a public one-argument constructor taking an entity, and
 * otherwise a fromEntity method found by reading the class through Javassist. If no id getter was
 * named, it falls back to a property called after the entity plus "Id", then "id". getCacheId then
 * reads the id from an instance or from a JSONObject by the same property name.
 */
package cn.dradaria.framework.mvc.cache;

import cn.dradaria.framework.bean.BeanCollection;
import cn.dradaria.framework.bean.BeanDescriptor;
import cn.dradaria.framework.exception.ErrorCodes;
import cn.dradaria.framework.exception.TerminationException;
import cn.dradaria.framework.util.StringUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

public class CacheEntity {
    /**
     * Holds either a resolved CacheEntity or the NULL sentinel for every class looked up so far,
     * because ConcurrentHashMap does not accept null values.
     */
    private static Map<Class<?>, CacheEntity> cacheEntities = new ConcurrentHashMap<>();
    private static final CacheEntity NULL = new CacheEntity();
    private static final String FROMENTITY = "fromEntity";
    private static Logger log = Logger.getLogger(CacheEntity.class);
    private Class<?> entity = null;
    private Method cacheIdGetter;
    /**
     * The property name; it is also the key used when the value is a JSONObject.
     */
    private String cacheId;

    private CacheEntity() {
    }

    private CacheEntity(Class<?> entity, Method cacheIdGetter, String cacheId) {
        this.entity = entity;
        this.cacheIdGetter = cacheIdGetter;
        this.cacheId = cacheId;
    }

    public Class<?> getEntity() {
        return entity;
    }

    /**
     * The NULL sentinel has neither field set, so it always fails this check.
     */
    public boolean isValidate() {
        if (entity == null || cacheIdGetter == null) {
            return false;
        }
        return true;
    }

    /**
     * For a JSONObject, opt returns null when the key is absent, and that gives a null id. For any
     * other object the getter is invoked. A null result gives a null id, and a reflection failure
     * is rethrown as ERROR_BAD_CACHE.
     */
    public String getCacheId(Object object) throws TerminationException {
        if (object instanceof JSONObject) {
            Object idValue = ((JSONObject) object).opt(cacheId);
            if (idValue != null) {
                return idValue.toString();
            }
            return null;
        }
        try {
            Object key = cacheIdGetter.invoke(object);
            return key == null ? null : key.toString();
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new TerminationException(ErrorCodes.ERROR_BAD_CACHE, e);
        }
    }


    /**
     * getDeclaredAnnotation counts only an annotation placed on the class itself, not one
     * inherited from a superclass.
     */
    private static boolean isEntity(Class<?> entityCls) {
        if (entityCls.getDeclaredAnnotation(EntityAnnotation.ENTITY) != null) {
            return true;
        }
        return false;
    }

    public static Class<?> getEntityClass(Object object) {
        // getUserClass looks past a CGLIB-generated subclass to the declared class before the
        // entity check.
        Class<?> declaredCls = ClassUtils.getUserClass(object);
        return isEntity(declaredCls) ? declaredCls : null;
    }

    @SuppressWarnings("unchecked")
    private static Class<?> findEntityByEntityCaster(Class<?> objectClass) throws NotFoundException, ClassNotFoundException {
        ClassPool classPool = new ClassPool(null);// 创建类池
        classPool.appendSystemPath(); // 添加系统类
        classPool.appendClassPath(new ClassClassPath(objectClass));
        CtClass ctClass = classPool.get(objectClass.getName());
        if (ctClass == null) {
            return null;
        }
        for (CtMethod ctMethod : ctClass.getMethods()) {
            if (ctMethod.getName().equals(FROMENTITY)) {
                CtClass[] paramCts = ctMethod.getParameterTypes();
                if (paramCts.length != 1) {
                    continue;
                }
                CtClass paramCt = paramCts[0];
                if (paramCt.getName().equals(Object.class.getName())) {
                    continue;
                }
                Class<?> paramCls = Class.forName(paramCt.getName());
                if (isEntity(paramCls)) {
                    return paramCls;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static CacheEntity create(Class<?> objectClass) {
        Class<?> entityClass = null;
        Method cacheIdMethod = null;
        String cacheId = null;
        Cache cache = objectClass.getAnnotation(Cache.class);
        // An annotation naming a non-entity class, or an id property without a getter, gives null,
        // and get then caches NULL for the class.
        if (cache != null && cache.entity() != null) {
            entityClass = cache.entity();
            if (!isEntity(entityClass)) {
                log.error(entityClass.getName() + " is not a validate entity");
                return null;
            }
            cacheId = cache.cacheId();
            if (!StringUtils.isEmpty(cacheId)) {
                PropertyDescriptor propertyDescriptor = BeanCollection.getBeanDescriptor(objectClass).getProperties().get(cacheId);
                if (propertyDescriptor == null || propertyDescriptor.getReadMethod() == null) {
                    log.error(objectClass.getName() + " have no property " + cacheId + " for cache' id");
                    return null;
                }
                cacheIdMethod = propertyDescriptor.getReadMethod();
            }
        } else if (!EntityCaster.class.isAssignableFrom(objectClass)) {
            for (Constructor<?> constructor : objectClass.getConstructors()) {
                if (constructor.getParameterCount() != 1) {
                    continue;
                }
                Class<?> entityCls = constructor.getParameterTypes()[0];
                if (isEntity(entityCls)) {
                    entityClass = entityCls;
                    break;
                }
            }
        } else {
            try {
                entityClass = findEntityByEntityCaster(objectClass);
            } catch (ClassNotFoundException | NotFoundException e) {
                log.error(e.getMessage(), e);
            }
        }

        // Example: for the entity class Order, the properties orderId and then id are tried on the
        // value class.
        if (entityClass != null && cacheIdMethod == null) {
            BeanDescriptor beanDescriptor = BeanCollection.getBeanDescriptor(objectClass);
            String[] checkIds = new String[]{StringUtil.firstCharLower(entityClass.getSimpleName()) + "Id", "id"};
            for (String id : checkIds) {
                PropertyDescriptor propertyDescriptor = beanDescriptor.getProperties().get(id);
                if (propertyDescriptor != null && propertyDescriptor.getReadMethod() != null) {
                    cacheIdMethod = propertyDescriptor.getReadMethod();
                    cacheId = id;
                    break;
                }
            }
        }
        if (entityClass == null || cacheIdMethod == null) {
            return null;
        }
        CacheEntity cacheEntity = new CacheEntity(entityClass, cacheIdMethod, cacheId);
        if (!cacheEntity.isValidate()) {
            return null;
        }
        return cacheEntity;
    }

    /**
     * Lock-free read, then a second read under the lock, so create runs at most once per class. A
     * failed lookup is stored as NULL and returned as null.
     */
    public static CacheEntity get(Class<?> objectClass) {
        CacheEntity cacheEntity = cacheEntities.get(objectClass);
        if (cacheEntity == null) {
            synchronized (cacheEntities) {
                cacheEntity = cacheEntities.get(objectClass);
                if (cacheEntity == null) {
                    cacheEntity = create(objectClass);
                    cacheEntities.put(objectClass, cacheEntity == null ? NULL : cacheEntity);
                }
            }
        }
        return cacheEntity == null || cacheEntity.equals(NULL) ? null : cacheEntity;
    }
}
