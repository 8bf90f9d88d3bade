package edu.melvatix.dasu.simulator;

import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.ui.LinePlot;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * API responsible for taking arbitrary facts from AM and plotting them.
 */
public class PlotObject {
	/**
	 * Also the substring that fact class names must contain for addToPlot to accept them.
	 */
	public String type = null;
	/**
	 * Defaults to "", so the one-argument constructor's token equals type + did + "_xaxis".
	 */
	public String did = "";
	//Indexed by name.
	public HashMap<String, String> fieldsToLabels = new HashMap<String, String>();
	
	/**
	 * This method is responsible for instantiating the AMSampleID's (token names)
	 * where we store the X-axis data. This method assumes that each sample we wish
	 * to plot belongs to the class type specified.
	 * @param type class name the plotted facts belong to
	 */
	public PlotObject(String type){
		this.type = type;
		// Writes 60 down to 1 into the x-axis sample created with 60, so the axis starts filled
		// before any fact arrives.
		AMCoordinatorV2.sessionSampleCreate(this.type+"_xaxis", 60);
		for (long i=60; i >0; i--){
                        AMCoordinatorV2.sessionSampleSetValue(this.type+"_xaxis", i);
		}
	}

	public PlotObject(String type, String did){
		this.type = type;
		this.did = did;
		AMCoordinatorV2.sessionSampleCreate(this.type+this.did+"_xaxis", 60);
		for (long i=60; i >0; i--){
			AMCoordinatorV2.sessionSampleSetValue(this.type+this.did+"_xaxis", i);
		}
	}
	
	/**
	 * Returns the LinePlot requested by the user from the associated
	 * name passsed in. This call really just returns the appropriate 
	 * underlying plot and does no updating at all. 
	 * 
	 * @return LinePlot for the field, or null if the field is not plotted.
	 */
	public LinePlot getPlot(String fieldName){
		
		//Sanity check to ensure that the field name is within the list.
		if (fieldsToLabels.keySet().contains(fieldName)){
			// The sample tokens include the did so that similar signals of
			// different plotObjects are not merged.
			
			String plotName = this.type+"_"+fieldName;
			String plotTitle = fieldName;
			Collection<Float> yAxis = new ArrayList<Float>();
			Collection<Long> xAxis = new ArrayList<Long>();
			// Stored values are read back through toString(), so anything written to these samples
			// must print as a number.
			for (Object obj: AMCoordinatorV2.sessionSampleGetValues(this.type+this.did+"_xaxis")){
				xAxis.add(Long.parseLong(obj.toString()));
			}
			for (Object obj: AMCoordinatorV2.sessionSampleGetValues(this.type+this.did+"_"+fieldName)){
				yAxis.add(Float.parseFloat(obj.toString()));
			}
			return new LinePlot(plotName, plotTitle, xAxis, yAxis, 
					"(time)", fieldsToLabels.get(fieldName), 5);
		} 
		return null;
	}
	
	/**
	 * This method is responsible for adding fields to the underlying datastructures
	 * for what is to be plotted. The method does not add any intelligent logic and
	 * there is no "cleanup" done if even multiple calls are made to this method. It
	 * is assumed that each field added will have non-null values.
	 * 
	 * Private for now.
	 * @param fieldName name of the field to plot
	 * @param label axis label of the field
	 */
	private void addField(String fieldName, String label){
		fieldsToLabels.put(fieldName, label);
	}

	/**
	 * Same functionality as above method except that it can potentially add multiple fields
	 * at the same time. Nothing is added if the number of names and labels differ.
	 *
	 * @param fieldNames names of the fields to plot
	 * @param labels axis labels, in the same order as the field names
	 */
	public void addFields(Collection<String> fieldNames, Collection<String> labels){

		// Mismatched sizes add nothing. This check is also what keeps iterLabel.next() from
		// running out in the loop below.
		if (fieldNames.size() != labels.size()){
			return;
		}

		Iterator<String> iterName = fieldNames.iterator();
		Iterator<String> iterLabel = labels.iterator();
		while(iterName.hasNext()){
			String name = iterName.next();
			String label = iterLabel.next();
			// A repeated field name overwrites its earlier label.
			this.addField(name, label);
		}
	}
	
	/**
	 * This method is responsible for adding the tuple to the AM data structure for
	 * plotting purposes. It checks that the field exists in the list of fields
	 * to add, and if it does, adds it to the AMS. Returns true if
	 * the tuple was actually added, false otherwise.
	 * @param x time value
	 * @param y field value
	 * @param fieldName name of the field
	 * @return true if the tuple was added, false otherwise
	 */
	private boolean addTuple(Long x, Float y, String fieldName){
		if (fieldsToLabels.keySet().contains(fieldName)){
			String token = this.type+this.did+"_"+fieldName;
			if (!AMCoordinatorV2.sessionSampleExists(token)){
				AMCoordinatorV2.sessionSampleCreate(token, 60);
			}
			AMCoordinatorV2.sessionSampleSetValue(token, y);

			// Add the time to the x-axis.
			AMCoordinatorV2.sessionSampleSetValue(this.type+this.did+"_xaxis", x);
						
			return true;
		} 
		return false;
	}

	/**
	 * This method is responsible for adding the tuple to the AM data structure for
	 * plotting purposes. It checks that the field exists in the list of fields
	 * to add, and if it does, adds it to the AMS. Returns true if
	 * the tuple was actually added, false otherwise. A null value is stored as 0.
	 * @param x time value
	 * @param y field value, parsed as a float
	 * @param fieldName name of the field
	 * @return true if the tuple was added, false otherwise
	 */
	private boolean addTuple(Long x, Object y, String fieldName){
		// Null is plotted as 0. A value whose toString() is not numeric throws
		// NumberFormatException from parseFloat.
		if (y == null){
			y = new Long(0);	
		}
		if (fieldsToLabels.keySet().contains(fieldName)){
			Float yVal = Float.parseFloat(y.toString());
			String token = this.type+this.did+"_"+fieldName;
			if (!AMCoordinatorV2.sessionSampleExists(token)){
				AMCoordinatorV2.sessionSampleCreate(token, 60);
			}
			AMCoordinatorV2.sessionSampleSetValue(token, yVal);
			return true;
		} 
		return false;
	}
	
	/**
	 * This method is responsible for parsing a fact and adding it to the PlotObject.
	 * The method should only be called with FactTemplates. We use introspection
	 * techniques to automatically grab all attributes of the fact which are
	 * Javabeans (i.e., they have getters in the class of the fact) and for each
	 * field which we are to add for plotting, we add the tuple.
	 * 
	 * To properly use, one must create our
	 * own PlotObject, assign the type to the class of the object, assign the labels
	 * appropriately, and then call this method for every time.
	 * 
	 * @param factObject object associated with fact on AM
	 * @param time time of the fact, used as the x value
	 * @return false if the fact is not of this PlotObject's type, true otherwise
	 */
	public boolean addToPlot(FactTemplate factObject, Long time){
		// Substring match on "class <name>", so any class whose name contains type also passes.
		if (!factObject.getClass().toString().contains(this.type)){
			return false;
		}
		// The x-axis is shared by all fields, so it takes the time once per fact.
		AMCoordinatorV2.sessionSampleSetValue(this.type+this.did+"_xaxis", time);
		// Each property has its own catch, so one that throws, e.g. one without a read method or
		// with a non-numeric value, is skipped and the remaining properties are still added.
		try {
			// introspect to get valid getter/setter methods.
			BeanInfo beanInfoOfMyClass = Introspector
				.getBeanInfo(factObject.getClass());
			PropertyDescriptor[] propertiesOfMyClass = beanInfoOfMyClass
				.getPropertyDescriptors();
			for (int i = 0; i < propertiesOfMyClass.length; i++) {
				try {
					Method getter = propertiesOfMyClass[i].getReadMethod();
					Object value = getter.invoke(factObject);
					String name = propertiesOfMyClass[i].getName();
					// value is typed Object, so this always resolves to the Object overload of
					// addTuple. Properties not in fieldsToLabels, including "class", are ignored
					// there.
					addTuple(time, value, name);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	
	public String toString(){
		String ret = "PlotObject: <";
		try {
			// Lists only public fields whose value is not null.
			for(Field f: this.getClass().getFields()){
				if (f.get(this)!=null){
					ret = ret.concat(f.getName() + ": " +f.get(this).toString() + " ");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ret = ret.concat(">");
		return ret;
	}
}
