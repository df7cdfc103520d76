/*
 * Builds, for each reflected type, a tree that marks where entity-backed values sit inside a
 * value's structure, and walks values along it to collect entity keys. generate registers a node
 * before filling it. generateType attaches the class's CacheEntity, a child for a collection
 * element or map value type, and a child for each interface or user-class property, then prunes
 * empty branches. analysis visits a value against one node and calls back entity, collection, map
 * or item handlers. getEntityKeys uses those callbacks to gather the "Name/id" strings that
 * BaseCacheHandler stores. Built trees live in a static map that is read and filled under the
 * class lock.
 */
package cn.dradaria.framework.mvc.cache;

import cn.dradaria.framework.bean.BeanCollection;
import cn.dradaria.framework.bean.BeanDescriptor;
import cn.dradaria.framework.exception.TerminationException;
import cn.dradaria.framework.util.ClassUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CacheEntityTree {
    private final Type type;
    private final Class<?> clazz;
    private final Type actualType;
    private CacheEntity cacheEntity;
    /**
     * Keyed by property type, or by the element or value type for collection and map properties
     * and for a node that is itself a collection or map.
     */
    private Map<Type, CacheEntityTree> children = new HashMap<>();
    private static Map<Type, CacheEntityTree> cacheEntityTrees = new HashMap<>();
    private static Logger log = Logger.getLogger(CacheEntityTree.class);

    private CacheEntityTree(Type type) {
        this.type = type;
        this.clazz = ClassUtils.getClassType(type);
        actualType = getActualType(type);
    }

    /**
     * Collections yield their first type argument and maps their second, the value type. Example:
     * Map<String, Order> gives Order and List<Order> gives Order; any other class gives null.
     */
    public static Type getActualType(Type type) {
        Class<?> classType = ClassUtils.getClassType(type);
        Type actualType = null;
        if (Collection.class.isAssignableFrom(classType)) {
            Type[] actualTypes = ClassUtils.getActualTypes(type);
            actualType = actualTypes == null ? null : actualTypes[0];
        } else if (Map.class.isAssignableFrom(classType)) {
            Type[] actualTypes = ClassUtils.getActualTypes(type);
            actualType = actualTypes == null ? null : actualTypes[1];
        }
        return actualType;
    }

    /**
     * An empty node can hold no entity ids, which is why generate and trim drop it.
     */
    public boolean isEmpty() {
        if (cacheEntity == null && children.isEmpty()) {
            return true;
        }
        return false;
    }

    public Type getEntityType() {
        return type;
    }

    public Class<?> getClassType() {
        return clazz;
    }

    public Type getActualType() {
        return actualType;
    }

    public void trim() {
        Set<CacheEntityTree> visited = new HashSet<>();
        trim(visited);
    }

    /**
     * Ids are grouped per entity class and then formatted. The visited set compares by identity,
     * so equal but distinct objects are each walked, and duplicate keys merge in the result set,
     * which has no defined order.
     */
    public String[] getEntityKeys(Object result) throws TerminationException {
        Map<Class<?>, Set<String>> keyMap = new HashMap<>();
        generateEntityKeys(keyMap, result, this, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
        Set<String> keys = new HashSet<>();
        for (Map.Entry<Class<?>, Set<String>> entry : keyMap.entrySet()) {
            for (String id : entry.getValue()) {
                keys.add(getEntityKey(entry.getKey(), id));
            }
        }
        return keys.toArray(new String[keys.size()]);
    }

    /**
     * Example: an entity class resolving to Order with id 42 gives Order/42.
     */
    public static String getEntityKey(Class<?> entity, String id) {
        entity = ClassUtils.getRealType(entity);
        return entity.getSimpleName() + "/" + id;
    }

    /**
     * Walks value along the tree. It records this node's entity id, then recurses into collection
     * elements, map values and properties with their subtrees. Null values and empty ids are
     * skipped, and a value met again, as on a parent-child link, is not walked twice.
     */
    private static void generateEntityKeys(Map<Class<?>, Set<String>> keyMap, Object value, CacheEntityTree cacheEntityTree, Set<Object> visited) throws TerminationException {
        if (!visited.add(value)) {
            return;
        }
        cacheEntityTree.analysis(new CacheEntityTreeAnalysis(value) {

            private void putKey(Map<Class<?>, Set<String>> keyMap, Class<?> entity, String id) {
                Set<String> ids = keyMap.get(entity);
                if (ids == null) {
                    ids = new HashSet<>();
                    keyMap.put(entity, ids);
                }
                ids.add(id);
            }

            @Override
            public void entity(CacheEntity cacheEntity) throws TerminationException {
                // Null or empty ids are skipped, since commons-lang isEmpty treats null as empty.
                String id = cacheEntity.getCacheId(value);
                if (!StringUtils.isEmpty(id)) {
                    putKey(keyMap, cacheEntity.getEntity(), id);
                }
            }

            @Override
            public void collection(CacheEntityTree subCacheEntityTree) throws TerminationException {
                Collection<?> collection = (Collection<?>) getValue();
                if (collection == null) {
                    return;
                }
                for (Object subValue : collection) {
                    if (subValue == null) {
                        continue;
                    }
                    generateEntityKeys(keyMap, subValue, subCacheEntityTree, visited);
                }
            }

            @Override
            public void map(CacheEntityTree subCacheEntityTree) throws TerminationException {
                Map<?, ?> map = (Map<?, ?>) getValue();
                if (map == null) {
                    return;
                }
                for (Object subValue : map.values()) {
                    if (subValue == null) {
                        continue;
                    }
                    generateEntityKeys(keyMap, subValue, subCacheEntityTree, visited);
                }
            }

            @Override
            public void item(CacheEntityTree subCacheEntityTree) throws TerminationException {
                Object subValue = getValue();
                if (subValue == null) {
                    return;
                }
                generateEntityKeys(keyMap, subValue, subCacheEntityTree, visited);
            }
        });
    }

    /**
     * Depth-first: each child is trimmed before its own emptiness is tested, so whole empty
     * branches go. The visited set stops endless recursion on trees that refer back to themselves.
     */
    private void trim(Set<CacheEntityTree> visited) {
        Iterator<Map.Entry<Type, CacheEntityTree>> it = children.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Type, CacheEntityTree> entry = it.next();
            CacheEntityTree cacheEntityTree = entry.getValue();
            if (!visited.contains(cacheEntityTree)) {
                visited.add(cacheEntityTree);
                cacheEntityTree.trim(visited);
                if (cacheEntityTree.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    public CacheEntity getCacheEntity() {
        return cacheEntity;
    }

    public void setCacheEntity(CacheEntity cacheEntity) {
        this.cacheEntity = cacheEntity;
    }

    public Map<Type, CacheEntityTree> getChildren() {
        return Collections.unmodifiableMap(children);
    }

    public void setChildren(Map<Type, CacheEntityTree> children) {
        this.children = children;
    }

    @SuppressWarnings("unchecked")
    public Object analysis(CacheEntityTreeAnalysis analysis) throws TerminationException {
        CacheEntity cacheEntity = getCacheEntity();
        if (cacheEntity != null) {
            analysis.entity(cacheEntity);
        }
        if (Collection.class.isAssignableFrom(clazz)) {
            Class<?> genericType = ClassUtils.getActualType(this.type);
            if (genericType != null) {
                CacheEntityTree child = children.get(genericType);
                if (child != null) {
                    analysis.collection(child);
                }
            }
        } else if (Map.class.isAssignableFrom(clazz)) {
            // Index 1 selects the map's value type, matching the key used in generateType.
            Class<?> genericType = ClassUtils.getActualType(this.type, 1);
            if (genericType != null) {
                CacheEntityTree child = children.get(genericType);
                if (child != null) {
                    analysis.map(child);
                }
            }
        }
        if (!children.isEmpty()) {
            BeanDescriptor beanDescriptor = BeanCollection.getBeanDescriptor(getClassType());
            for (PropertyDescriptor propertyDescriptor : beanDescriptor.getProperties().values()) {
                Class<?> type = propertyDescriptor.getPropertyType();
                analysis.setPropertyDescriptor(propertyDescriptor);
                if (Collection.class.isAssignableFrom(type)) {
                    Method readMethod = propertyDescriptor.getReadMethod();
                    if (readMethod != null) {
                        Class<?> genericType = ClassUtils.getActualType(readMethod.getGenericReturnType());
                        if (genericType != null) {
                            CacheEntityTree child = children.get(genericType);
                            if (child != null) {
                                analysis.collection(child);
                            }
                        }
                    }
                } else if (Map.class.isAssignableFrom(type)) {
                    Method readMethod = propertyDescriptor.getReadMethod();
                    if (readMethod != null) {
                        Class<?> genericType = ClassUtils.getActualType(readMethod.getGenericReturnType(), 1);
                        if (genericType != null) {
                            CacheEntityTree child = children.get(genericType);
                            if (child != null) {
                                analysis.map(child);
                            }
                        }
                    }
                } else {
                    CacheEntityTree child = children.get(type);
                    if (child != null) {
                        analysis.item(child);
                    }
                }
                analysis.setPropertyDescriptor(null);
            }
        }
        return analysis.value;
    }

    /**
     * Property types that are interfaces, such as List or Map, are always followed. Concrete types
     * are followed only when isUserObjectClass accepts them, so String and other java.* classes
     * are skipped.
     */
    private static void generateType(CacheEntityTree cacheEntityTree) {
        Class<?> clazz = cacheEntityTree.getClassType();
        CacheEntity cacheEntity = CacheEntity.get(clazz);
        if (cacheEntity != null) {
            cacheEntityTree.setCacheEntity(cacheEntity);
        }
        Type genericType = cacheEntityTree.getActualType();
        if (genericType != null) {
            CacheEntityTree child = generate(genericType);
            if (!child.isEmpty()) {
                cacheEntityTree.children.put(genericType, child);
            }
        }
        BeanDescriptor beanDescriptor = BeanCollection.getBeanDescriptor(clazz);
        for (PropertyDescriptor propertyDescriptor : beanDescriptor.getProperties().values()) {
            Method method = propertyDescriptor.getReadMethod();
            if (method == null) {
                log.error(clazz + "'s property " + propertyDescriptor.getName() + " has no read method.");
                continue;
            }
            Type type = method.getGenericReturnType();
            Class<?> beanType = propertyDescriptor.getPropertyType();
            if (beanType.isInterface()) {
            } else if (!isUserObjectClass(beanType)) {
                continue;
            }
            // A List or Map property keeps its element's subtree under the element type, where
            // analysis looks it up.
            Type actualType = getActualType(type);
            if (actualType != null) {
                type = actualType;
            }
            CacheEntityTree child = generate(type);
            if (!child.isEmpty()) {
                cacheEntityTree.children.put(type, child);
            }
        }
        cacheEntityTree.trim();
    }

    /**
     * Primitives fail the isAssignableFrom test and return false, and arrays are judged by their
     * component type. Example: String gives false, while Order[] for a class outside java. and
     * javax. gives true.
     */
    private static boolean isUserObjectClass(Class<?> beanType) {
        if (beanType.isArray()) {
            beanType = beanType.getComponentType();
        }
        if (Object.class.isAssignableFrom(beanType)) {
            String packageName = beanType.getPackage().getName();
            if (!packageName.startsWith("java.") && !packageName.startsWith("javax.")) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The lock guards lookups and tree building, so each type is built once and a node registered
     * before it is filled is seen only by the thread building it.
     */
    public static synchronized CacheEntityTree get(Type classType) {
        CacheEntityTree cacheEntityTree = cacheEntityTrees.get(classType);
        if (cacheEntityTree == null) {
            synchronized (cacheEntityTrees) {
                cacheEntityTree = generate(classType);
            }
        }
        return cacheEntityTree;
    }

    /**
     * The node is put into the registry before generateType runs. A type that refers to itself,
     * such as Order holding a List<Order>, therefore gets back this same node instead of recursing
     * forever.
     */
    private static CacheEntityTree generate(Type classType) {
        CacheEntityTree cacheEntityTree = cacheEntityTrees.get(classType);
        if (cacheEntityTree == null) {
            cacheEntityTree = new CacheEntityTree(classType);
            cacheEntityTrees.put(classType, cacheEntityTree);
            CacheEntityTree.generateType(cacheEntityTree);
        }
        return cacheEntityTree;
    }

}
