/*
 * Resolves the javax.persistence Entity annotation by reflection when the class loads, with no
 * compile-time dependency on it. If the class cannot be loaded, the error is logged and ENTITY
 * stays null.
 */
package cn.dradaria.framework.mvc.cache;

import java.lang.annotation.Annotation;

import org.apache.log4j.Logger;

class EntityAnnotation {
  private static Logger log = Logger.getLogger(EntityAnnotation.class);

  static Class<? extends Annotation> ENTITY = null;

  static {
    String[] classNames = {"javax.persistence.Entity"};
    Class<?>[] annotations = new Class<?>[classNames.length];
    try {
      int i = 0;
      for (String className : classNames) {
        annotations[i++] = Class.forName(className);
      }
      ENTITY = (Class<? extends Annotation>) annotations[0];
    } catch (ClassNotFoundException e) {
      log.error(e.getMessage(), e);
    }
  }
}
