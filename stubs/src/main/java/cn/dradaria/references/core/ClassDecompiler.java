// Stand-in for the maker's cn.dradaria.references library, which no registry serves.
package cn.dradaria.references.core;

import cn.dradaria.references.exceptions.MalFormedClassException;
import cn.dradaria.references.reflection.Behaviour;

import java.util.List;
import java.util.Map;

import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;

/**
 * Walks the bytecode of each method and records the methods it invokes.
 */
public class ClassDecompiler {

	private ClassDescription description;

	public ClassDecompiler(ClassDescription description) {
		this.description = description;
	}

	/**
	 * Fills each Behaviour's invoke list from its invokevirtual, invokespecial, invokestatic and
	 * invokeinterface instructions, in bytecode order.
	 */
	public void formCodeStatements() throws MalFormedClassException {
		ConstPool pool = description.getClassFile().getConstPool();
		for (Map.Entry<Behaviour, MethodInfo> entry : description.methodInfos.entrySet()) {
			List<MethodRef> invokes = entry.getKey().getInvokeMethods();
			invokes.clear();
			CodeAttribute code = entry.getValue().getCodeAttribute();
			// Abstract and native methods have no code.
			if (code == null) {
				continue;
			}
			try {
				CodeIterator iterator = code.iterator();
				while (iterator.hasNext()) {
					int pos = iterator.next();
					int op = iterator.byteAt(pos);
					if (op != Opcode.INVOKEVIRTUAL && op != Opcode.INVOKESPECIAL && op != Opcode.INVOKESTATIC
							&& op != Opcode.INVOKEINTERFACE) {
						continue;
					}
					int index = iterator.u16bitAt(pos + 1);
					// invokestatic and invokespecial may also name interface methods.
					if (pool.getTag(index) == ConstPool.CONST_InterfaceMethodref) {
						invokes.add(new MethodRef(pool.getInterfaceMethodrefClassName(index),
								pool.getInterfaceMethodrefName(index), pool.getInterfaceMethodrefType(index)));
					} else {
						invokes.add(new MethodRef(pool.getMethodrefClassName(index), pool.getMethodrefName(index),
								pool.getMethodrefType(index)));
					}
				}
			} catch (BadBytecode | RuntimeException e) {
				throw new MalFormedClassException("bad bytecode in " + entry.getKey().getBehaviourName() + ": "
						+ e.getMessage(), e);
			}
		}
	}

}
