package com.googlecode.transloader.clone.reflect;

import com.googlecode.transloader.Assert;
import com.googlecode.transloader.clone.CloningStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * Deep cloner driven by a decision and an instantiation strategy. Own classes are resolved by
 * name in the target loader, instantiated without a constructor and filled field by field. JDK
 * objects are never reflected into: collections and maps are rebuilt element by element,
 * other serializable JDK objects are copied by serialization with their non-JDK contents
 * cloned, and the rest (and immutable values) are shared. Shared references and cycles are
 * kept through an identity map per top-level call.
 */
public final class ReflectionCloningStrategy implements CloningStrategy, InnerCloner {
	
	private final CloningDecisionStrategy decisionStrategy;
	private final InstantiationStrategy instantiationStrategy;
	/**
	 * Lives only during a top-level call; nested calls on the same thread reuse it, so shared
	 * objects stay shared.
	 */
	private final ThreadLocal<Map<Object, Object>> clones = new ThreadLocal<Map<Object, Object>>();
	
	public ReflectionCloningStrategy(CloningDecisionStrategy decisionStrategy,
			InstantiationStrategy instantiationStrategy) {
		Assert.areNotNull(decisionStrategy, instantiationStrategy);
		this.decisionStrategy = decisionStrategy;
		this.instantiationStrategy = instantiationStrategy;
	}
	
	public Object cloneObjectUsingClassLoader(Object original, ClassLoader targetClassLoader)
		throws Exception
	{
		Assert.isNotNull(targetClassLoader);
		// A call made on this thread while cloning is already running joins that map instead of
		// starting a new one.
		boolean top = clones.get() == null;
		if (top) {
			clones.set(new IdentityHashMap<Object, Object>());
		}
		try {
			return cloneObject(original, targetClassLoader);
		} finally {
			if (top) {
				// Only the call that created the map removes it, so it never outlives that call or
				// carries over to the thread's next use.
				clones.remove();
			}
		}
	}
	
	private Object cloneObject(Object original, ClassLoader loader) throws Exception {
		if (original == null) {
			return null;
		}
		Map<Object, Object> done = clones.get();
		// The same instance reached twice gets the same clone, which also closes cycles.
		if (done.containsKey(original)) {
			return done.get(original);
		}
		// Immutable values and declined objects are returned as they are and never added to the
		// map.
		if (isImmutable(original) || !decisionStrategy.shouldCloneObjectItself(original, loader)) {
			return original;
		}
		Class<?> type = original.getClass();
		if (original instanceof Class) {
			Class<?> c = (Class<?>) original;
			// Primitive classes have no loader; others are looked up by name without being
			// initialized.
			return c.isPrimitive() ? c : Class.forName(c.getName(), false, loader);
		}
		if (original instanceof Enum) {
			// Enum constants are singletons, so the target's constant with the same name is
			// returned.
			return Enum.valueOf((Class) resolve(((Enum<?>) original).getDeclaringClass(), loader),
					((Enum<?>) original).name());
		}
		if (type.isArray()) {
			return cloneArray(original, loader);
		}
		if (!isJdk(type)) {
			Object clone = instantiateClone(original, loader);
			// Registered before the fields are cloned, so a field pointing back to the original
			// gets this clone.
			done.put(original, clone);
			if (decisionStrategy.shouldCloneObjectContent(original, loader)) {
				cloneContent(original, clone, loader);
			}
			return clone;
		}
		// A rebuilt container registers itself before its elements are cloned.
		Object clone = rebuildJdkContainer(original, loader);
		if (clone != null) {
			return clone;
		}
		if (original instanceof Serializable) {
			clone = copyBySerialization(original, loader);
		}
		// Non-serializable JDK objects are shared and mapped to themselves.
		if (clone == null) {
			clone = original;
		}
		done.put(original, clone);
		return clone;
	}
	
	public Object instantiateClone(Object original, ClassLoader targetClassLoader)
		throws Exception
	{
		return instantiationStrategy.newInstance(resolve(original.getClass(), targetClassLoader));
	}
	
	/**
	 * Copies every non-static field declared by the original's own (non-JDK) classes into the
	 * same-named field of the clone's class hierarchy, cloning referenced objects.
	 */
	public void cloneContent(Object original, Object clone, ClassLoader targetClassLoader)
		throws Exception
	{
		Class<?> from = original.getClass();
		Class<?> to = clone.getClass();
		// Walks both hierarchies in step and stops at the first JDK superclass, whose fields are
		// never read.
		for (; from != null && to != null && !isJdk(from); from = from.getSuperclass(), to = to.getSuperclass()) {
			for (Field f : from.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				// Throws NoSuchFieldException if the target class has no field of this name.
				Field g = to.getDeclaredField(f.getName());
				f.setAccessible(true);
				g.setAccessible(true);
				Object value = f.get(original);
				// Primitive values arrive boxed from get and are unboxed by set.
				g.set(clone, f.getType().isPrimitive() ? value : cloneObject(value, targetClassLoader));
			}
		}
	}
	
	private Object cloneArray(Object original, ClassLoader loader) throws Exception {
		Class<?> component = original.getClass().getComponentType();
		int length = Array.getLength(original);
		// For example, an original MyType[3] becomes a MyType[3] of the target loader, its slots
		// null until filled below.
		Object clone = Array.newInstance(component.isPrimitive() ? component : resolve(component, loader), length);
		// Registered before the elements are cloned, so an array holding itself resolves to the
		// clone.
		clones.get().put(original, clone);
		if (component.isPrimitive()) {
			System.arraycopy(original, 0, clone, 0, length);
		} else {
			for (int i = 0; i < length; i++) {
				Array.set(clone, i, cloneObject(Array.get(original, i), loader));
			}
		}
		return clone;
	}
	
	/**
	 * A new JDK collection or map of the same class, filled with cloned elements; null when the
	 * class has no public no-argument constructor or keeps an order of its own.
	 */
	@SuppressWarnings("unchecked")
	private Object rebuildJdkContainer(Object original, ClassLoader loader) throws Exception {
		if (!(original instanceof Collection || original instanceof Map)
				|| original instanceof SortedSet || original instanceof SortedMap) {
			return null;
		}
		Object clone;
		try {
			// Only public no-argument constructors are found; lists from Arrays.asList or
			// unmodifiable wrappers fail here and fall through.
			clone = original.getClass().getConstructor().newInstance();
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
		clones.get().put(original, clone);
		if (original instanceof Map) {
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) original).entrySet()) {
				((Map<Object, Object>) clone).put(cloneObject(e.getKey(), loader), cloneObject(e.getValue(), loader));
			}
		} else {
			for (Object o : (Collection<Object>) original) {
				((Collection<Object>) clone).add(cloneObject(o, loader));
			}
		}
		return clone;
	}
	
	/**
	 * Serializes a JDK object with every non-JDK object it reaches replaced by its clone.
	 */
	private Object copyBySerialization(Object original, final ClassLoader loader) throws Exception {
		final List<Object> refs = new ArrayList<Object>();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes) {
			{
				// Without this, and enableResolveObject below, the replace and resolve hooks are
				// never called.
				enableReplaceObject(true);
			}
			
			@Override
			protected Object replaceObject(Object obj) throws IOException {
				Class<?> c = obj.getClass();
				// Arrays are judged by their innermost element type, so an array of own classes is
				// replaced as a whole.
				while (c.isArray()) {
					c = c.getComponentType();
				}
				if (isJdk(c) || obj instanceof Class) {
					return obj;
				}
				try {
					refs.add(cloneObject(obj, loader));
				} catch (Exception e) {
					throw new IOException(e);
				}
				// The index into refs stands in the stream for the clone, which is never itself
				// serialized.
				return new Ref(refs.size() - 1);
			}
		};
		out.writeObject(original);
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			{
				enableResolveObject(true);
			}
			
			@Override
			protected Object resolveObject(Object obj) {
				return obj instanceof Ref ? refs.get(((Ref) obj).index) : obj;
			}
			
			@Override
			protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Ref is private to this class, so it is returned directly instead of going
				// through the default class lookup.
				return desc.getName().equals(Ref.class.getName()) ? Ref.class : super.resolveClass(desc);
			}
		};
		return in.readObject();
	}
	
	private static Class<?> resolve(Class<?> type, ClassLoader loader) throws ClassNotFoundException {
		return isJdk(type) ? type : Class.forName(type.getName(), false, loader);
	}
	
	private static boolean isJdk(Class<?> type) {
		ClassLoader cl = type.getClassLoader();
		// Classes from the bootstrap (null) or platform loader count as JDK; application classes
		// do not.
		return cl == null || cl == ClassLoader.getPlatformClassLoader();
	}
	
	private static boolean isImmutable(Object o) {
		// Boxed primitives, String and the big number types are shared, not copied.
		return o instanceof String || o instanceof Boolean || o instanceof Character
				|| o instanceof Byte || o instanceof Short || o instanceof Integer || o instanceof Long
				|| o instanceof Float || o instanceof Double || o instanceof BigInteger || o instanceof BigDecimal;
	}
	
	/** Stands for the clone of a non-JDK object inside a serialized JDK object. */
	private static final class Ref implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int index;
		
		Ref(int index) {
			this.index = index;
		}
	}
	
}
