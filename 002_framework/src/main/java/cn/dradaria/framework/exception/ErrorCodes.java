/*
 * Declares the framework's built-in error codes as static constants. On first request it builds a
 * map from field name to ErrorCode by scanning classes under cn.dradaria that are assignable to
 * ErrorCodes. Loading each class constructs its constants, which register themselves by number in
 * ErrorCode's registry, and getErrorCodes reads those same instances back by reflection. Field
 * names from all scanned classes share one key space.
 */
package cn.dradaria.framework.exception;

import cn.dradaria.framework.util.ClassScanUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.core.type.filter.AssignableTypeFilter;

public class ErrorCodes {

    /**
     * Filled only by getErrorCodes; if a scan finds nothing, the map stays empty and the next call
     * scans again.
     */
    private static Map<String, ErrorCode> ERRORCODES = new HashMap<String, ErrorCode>();

    private static Logger log = Logger.getLogger(ErrorCodes.class);

    /** 系统错误1000 */
    public static final ErrorCode ERROR_SYSTEM = new ErrorCode(1000, "系统错误");

    /** 无效的参数1001 */
    public static final ErrorCode ERROR_BAD_PARAM = new ErrorCode(1001, "无效的参数");

    /** 无效的时间戳1002 */
    public static final ErrorCode ERROR_BAD_TIME = new ErrorCode(1002, "无效的时间戳");

    /** 签名校验失败1003 */
    public static final ErrorCode ERROR_BAD_SIGN = new ErrorCode(1003, "签名校验失败");

    /** 无效的缓冲1004 */
    public static final ErrorCode ERROR_BAD_CACHE = new ErrorCode(1004, "无效的缓冲");

    /** 未实现1005 */
    public static final ErrorCode ERROR_UNIMPLEMENT = new ErrorCode(1005, "未实现");

    /**
     * Scans "cn.dradaria" for ErrorCodes and its subclasses and collects every static ErrorCode field
     * by its field name.
     */
    public static synchronized Map<String, ErrorCode> getErrorCodes() {

        // Builds only while the map is empty; the method-level lock already serializes callers.
        if (ERRORCODES.isEmpty()) {
            synchronized (ERRORCODES) {
                if (ERRORCODES.isEmpty()) {

                    String packageName = "cn.dradaria";
                    // Spring's AssignableTypeFilter keeps ErrorCodes itself and any subclass the
                    // scan finds.
                    Set<String> classNames = ClassScanUtils.scanPackages(new AssignableTypeFilter(
                            ErrorCodes.class), packageName);
                    for (String className : classNames) {
                        Class<?> clazz;
                        try {
                            clazz = Class.forName(className);
                            for (Field field : clazz.getDeclaredFields()) {

                                // Only static fields are taken, because field.get(null) reads a
                                // value without an instance; the field type may be ErrorCode or a
                                // subtype.
                                if (Modifier.isStatic(field.getModifiers())
                                        && ErrorCode.class
                                                .isAssignableFrom(field.getType())) {

                                    /**
                                     * same key
                                     */
                                    if (ERRORCODES.get(field.getName()) != null) {
                                        // The first class seen keeps the name; a later field with
                                        // the same name is only logged and dropped.
                                        log.warn("error code dumpli with name:"
                                                + field.getName());
                                    } else {
                                        try {
                                            // setAccessible is never called, so a non-public field
                                            // throws IllegalAccessException here and is logged and
                                            // left out.
                                            ERRORCODES.put(field.getName(),
                                                    (ErrorCode) field.get(null));
                                        } catch (IllegalArgumentException
                                                | IllegalAccessException e) {
                                            log.error(e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                        } catch (ClassNotFoundException e) {
                            // A class name that cannot be loaded is skipped with only a debug log.
                            log.debug(e.getMessage(), e);
                        }
                    }
                }
            }
        }
        return Collections.unmodifiableMap(ERRORCODES);
    }
}
