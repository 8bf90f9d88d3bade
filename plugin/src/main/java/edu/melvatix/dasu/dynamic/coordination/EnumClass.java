package edu.melvatix.dasu.dynamic.coordination;

import edu.melvatix.dasu.measurement.types.SourceType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class EnumClass {

	/**
	 * Builds a SourceType constant that the enum does not declare. values(), valueOf and switch
	 * statements never see it.
	 */
	public static void main(String[] args) throws Exception {

	    Constructor con = SourceType.class.getDeclaredConstructors()[0];
	    //enum's constructor is not accessible by default
	    Object ca = null;
	    Method[] methods = con.getClass().getDeclaredMethods();
	    for (Method m : methods) {
	       if (m.getName().equals("acquireConstructorAccessor")) {
	           // On Java 9 and later, setAccessible on this JDK-internal method needs
	           // java.lang.reflect opened to this code. Without that it throws
	           // InaccessibleObjectException.
	           m.setAccessible(true);
	           // it returns the accessor: since JDK 12 the field loop below sees no Constructor fields
	           ca = m.invoke(con);            
	       }            
	    }
	    //get new constructor accessor after setting acquireConstructorAccessor accessible
	    Field[] fields = con.getClass().getDeclaredFields();
	    for (Field f : fields) {
	       if (f.getName().equals("constructorAccessor")) {
	           f.setAccessible(true);
	           //this is constructorAccessor
	           ca = f.get(con);    
	       }            
	    }        
	    //invoke newInstance() on ca to produce an instance of SourceType
	    Method m = ca.getClass().getMethod("newInstance", new Class[] { Object[].class });
	    m.setAccessible(true);
	    // The array is passed as (name, ordinal). This matches only if the first declared
	    // constructor takes no further parameters.
	    SourceType v = (SourceType) m.invoke(ca, new Object[] {new Object[] {"VACATION", Integer.MAX_VALUE} });
	    System.out.println(v.getClass() + ":" + v.name() + ":" + v.ordinal());
	}
}
