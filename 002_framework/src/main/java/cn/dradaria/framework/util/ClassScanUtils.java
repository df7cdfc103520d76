/*
 * Names the classes under the given packages that a Spring TypeFilter accepts, judging each from
 * its class-file metadata without loading it. Each package becomes a resource pattern, each match
 * is read through one caching reader factory, and an I/O failure aborts the whole scan.
 */
package cn.dradaria.framework.util;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Finds the classes under some packages that a TypeFilter accepts, without loading them.
 */
public class ClassScanUtils {

	public static Set<String> scanPackages(TypeFilter filter, String... packages) {
		// A set, so packages that overlap still name a class only once.
		Set<String> classNames = new HashSet<String>();
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		MetadataReaderFactory readerFactory = new CachingMetadataReaderFactory(resolver);
		for (String packageName : packages) {
			String pattern = PathMatchingResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX
					+ ClassUtils.convertClassNameToResourcePath(packageName) + "/**/*.class";
			try {
				for (Resource resource : resolver.getResources(pattern)) {
					MetadataReader reader = readerFactory.getMetadataReader(resource);
					// The filter is given the same caching factory, so metadata it reads for
					// related types is shared.
					if (filter.match(reader, readerFactory)) {
						classNames.add(reader.getClassMetadata().getClassName());
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("Can not scan package " + packageName, e);
			}
		}
		return classNames;
	}

}
