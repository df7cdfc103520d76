/*
 * Checks BeanCollection's copying and its per-class property descriptors against small fixture
 * beans. Child extends Base and mixes the cases a descriptor must sort out: overridden accessors,
 * a boolean is-getter, an is-method returning String, a setter whose parameter type differs from
 * its getter, and annotations placed on a getter or on a field. child() builds one filled instance
 * that the copy tests start from.
 */
package cn.dradaria.framework.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BeanCollectionTest {

    /**
     * Both marker annotations need RUNTIME retention, or reflection could not see them on the
     * getter or the field.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface OnGetter {
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface OnField {
    }

    /**
     * Ordinals are LOW=0 and HIGH=1, which the integerToEnum check depends on.
     */
    public enum Level {
        LOW, HIGH
    }

    public static class Inner {
        private String value;

        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
    }

    public static class Base {
        private String name;
        private int size;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getSize() { return size; }
        public void setSize(int size) { this.size = size; }
    }

    public static class Child extends Base {
        private Inner inner;
        private boolean active;
        private String label;
        @OnField
        private String code;
        private Level level;
        private List<Inner> items;

        /**
         * These overrides make Child the owner of name's read and write methods, while size's stay
         * on Base.
         */
        @Override
        public String getName() { return super.getName(); }
        @Override
        public void setName(String name) { super.setName(name); }
        public Inner getInner() { return inner; }
        public void setInner(Inner inner) { this.inner = inner; }
        public boolean isActive() { return active; }
        public void setActive(boolean active) { this.active = active; }
        /**
         * An is-prefix counts only for a boolean getter, so the test expects no "title" entry.
         */
        public String isTitle() { return "not a property"; }
        @OnGetter
        public String getLabel() { return label; }
        /**
         * Object here and String on the getter: this is the mismatch that the label assertion
         * below relies on.
         */
        public void setLabel(Object label) { this.label = (String) label; }
        public String getCode() { return code; }
        public void setCode(String code) { this.code = code; }
        public Level getLevel() { return level; }
        public void setLevel(Level level) { this.level = level; }
        public List<Inner> getItems() { return items; }
        public void setItems(List<Inner> items) { this.items = items; }
    }

    /**
     * Shares name and size with Child and has other, which Child lacks, so its initial "kept"
     * shows that the copy leaves unmatched properties alone.
     */
    public static class Dto {
        private String name;
        private int size;
        private String other = "kept";

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getSize() { return size; }
        public void setSize(int size) { this.size = size; }
        public String getOther() { return other; }
        public void setOther(String other) { this.other = other; }
    }

    private static Child child() {
        Child child = new Child();
        child.setName("n");
        child.setSize(3);
        child.setActive(true);
        child.setCode("c");
        child.setLevel(Level.HIGH);
        Inner inner = new Inner();
        inner.setValue("v");
        child.setInner(inner);
        // The list holds the same Inner as the inner field, so the deep-copy test can check that
        // both come out apart from the source.
        child.setItems(Arrays.asList(inner));
        return child;
    }

    /**
     * Expects a new Child whose nested Inner and list element are new objects with equal values,
     * while the enum constant stays the very same instance.
     */
    @Test
    public void copyBeanIsDeep() throws Exception {
        Child child = child();
        Child copy = (Child) BeanCollection.copyBean(child);
        assertNotSame(child, copy);
        assertEquals("n", copy.getName());
        assertEquals(3, copy.getSize());
        assertEquals(true, copy.isActive());
        assertEquals("c", copy.getCode());
        assertSame(Level.HIGH, copy.getLevel());
        assertNotSame(child.getInner(), copy.getInner());
        assertEquals("v", copy.getInner().getValue());
        assertEquals(1, copy.getItems().size());
        assertNotSame(child.getItems().get(0), copy.getItems().get(0));
        assertEquals("v", copy.getItems().get(0).getValue());
    }

    @Test
    public void copyByPropertyNameAndIntegerToEnum() {
        Dto dto = new Dto();
        BeanCollection.copyBean(child(), dto);
        assertEquals("n", dto.getName());
        assertEquals(3, dto.getSize());
        assertEquals("kept", dto.getOther());

        // 1 is HIGH's ordinal, and a class that is not an enum is expected to give null rather
        // than throw.
        assertSame(Level.HIGH, BeanCollection.integerToEnum(Level.class, 1));
        assertNull(BeanCollection.integerToEnum(String.class, 0));
    }

    @Test
    public void propertiesPairGettersAndSetters() throws Exception {
        Map<String, PropertyDescriptor> properties = BeanCollection.getBeanDescriptor(Child.class).getProperties();
        PropertyDescriptor name = properties.get("name");
        assertEquals(Child.class.getMethod("getName"), name.getReadMethod());
        assertEquals(Child.class.getMethod("setName", String.class), name.getWriteMethod());
        // size has no override, so its writer is expected to be Base's own method.
        assertEquals(Base.class.getMethod("setSize", int.class), properties.get("size").getWriteMethod());
        assertEquals(Child.class.getMethod("setActive", boolean.class), properties.get("active").getWriteMethod());
        assertNotNull(properties.get("active").getReadMethod());
        assertNull(properties.get("title"));
        // a setter whose type is not the getter's is no writer of the property
        assertNull(properties.get("label").getWriteMethod());
        // getClass is expected not to appear as a property.
        assertNull(properties.get("class"));
    }

    @Test
    public void propertyAnnotationsOnGetterAndField() {
        BeanDescriptor descriptor = BeanCollection.getBeanDescriptor(Child.class);
        // The label annotation sits on the getter and the code annotation on the field, and both
        // are expected to be found; inner carries neither.
        assertNotNull(descriptor.getPropertyAnnation("label", OnGetter.class));
        assertNotNull(descriptor.getPropertyAnnation("code", OnField.class));
        assertNull(descriptor.getPropertyAnnation("inner", OnField.class));
        // Finds the property that carries the annotation; Retention sits on no property here, so
        // that lookup gives null.
        assertEquals("label", descriptor.getPropertyByAnnation(OnGetter.class).getName());
        assertEquals("code", descriptor.getPropertyByAnnation(OnField.class).getName());
        assertNull(descriptor.getPropertyByAnnation(Retention.class));
    }
}
