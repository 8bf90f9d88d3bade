/*
 * Base for fact objects that gives each instance a nanoTime-based id, a creation time fixed at
 * construction, and a PropertyChangeSupport that subclasses fire through. It also offers two
 * reflective dumps of the concrete subclass: a string of bean properties and a JSON object of
 * public fields.
 */
package edu.melvatix.dasu.drools;

import org.json.JSONException;
import org.json.JSONObject;
import edu.melvatix.dasu.util.Util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Abstract class to be extended by all facts used in drools;
 * holds an id, a creation time and property change listeners.
 */
public abstract class FactTemplate implements Serializable {
	// we use nanoseconds for unique ids based on timestamps.
	// a pretty poor but easy ID system
	private long id = System.nanoTime();
	private long creationGMTTime = Util.currentGMTTime();
	/**
	 * Subclass setters such as FactMeasurementUPnP.setTimeRecorded(Long) fire through this, and
	 * listeners added below receive those events.
	 */
	protected PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		pcs.addPropertyChangeListener(pcl);
	}

	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		pcs.removePropertyChangeListener(pcl);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCreationGMTTime() {
		return creationGMTTime;
	}

	public String toString() {
		String s = new String();
		try {

			s = this.getClass().getSimpleName() + ": "
					+ this.getClass().getClassLoader() + ": ";

			BeanInfo beanInfoOfMyClass = Introspector
					.getBeanInfo(this.getClass());
			PropertyDescriptor[] propertiesOfMyClass = beanInfoOfMyClass
					.getPropertyDescriptors();

			// Properties are read through their getters, so fields without one are left out; a
			// property with no getter, or whose getter throws, is skipped silently.
			for (int i = 0; i < propertiesOfMyClass.length; i++) {
				try {
					Method getter = propertiesOfMyClass[i].getReadMethod();
					Object value = getter.invoke(this);
					s = s.concat(propertiesOfMyClass[i].getName() + ": "
							+ value + " ");
				} catch (Exception e) {
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IntrospectionException e) {
		}
		return s;
	}


	public JSONObject toJSON() {
		JSONObject report = new JSONObject();

		HashMap<Object, Object> map = new HashMap<Object, Object>();

		try {
			for (Field f : this.getClass().getFields()) {
				// getFields also returns inherited public fields; when two share a name, only the
				// first one returned is kept.
				if (!map.containsKey(f.getName()))
					map.put(f.getName(), f.get(this));
			}

			// append wraps the map in a one-element JSON array under the key "values" rather than
			// storing the map directly.
			report.append("values", map);

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return report;
	}

}
