// Stand-in for the maker's cn.dradaria.references library, which no registry serves.
package cn.dradaria.references.core;

import cn.dradaria.references.exceptions.MalFormedClassException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a class file from a stream; parsing is done by javassist.
 */
public class ClassFile {

	private InputStream stream;
	private javassist.bytecode.ClassFile classFile;

	/**
	 * @throws IOException when the stream cannot be read
	 * @throws MalFormedClassException when the bytes are not a valid class file
	 */
	public ClassFile(Loader loader, InputStream stream) throws MalFormedClassException, IOException {
		this.stream = stream;
		// Read everything first so read failures stay IOExceptions and parse failures become
		// MalFormedClassExceptions.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = stream.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		try {
			classFile = new javassist.bytecode.ClassFile(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		} catch (IOException | RuntimeException e) {
			throw new MalFormedClassException("not a valid class file: " + e.getMessage(), e);
		}
	}

	public ClassDescription genericClassDescription() {
		return new ClassDescription(classFile);
	}

	public void close() throws IOException {
		stream.close();
	}

}
