package com.brinonix.buildmodel.core.internal;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Holds one value plus an optional list of choices, written with a hand-built format rather than
 * default serialization.
 */
public class EnvironmentValue implements Externalizable {
	
	private static final long serialVersionUID = 1L;
	
	private static final String DELIMITER = "|";
	private String value;
	private String[] options;
	
	public EnvironmentValue(){
		super();
	}
	
	/**
	 * A string containing "|" becomes the choice list and its first choice becomes the value:
	 * "a|b|c" gives options {a,b,c} and value "a". Any other string, or null, is stored as the
	 * value with no options.
	 */
	public EnvironmentValue(String value) {
		super();
		// check to make sure the value is not null and 
		// that a value for DELIMETER exists in the string
		if (value != null && value.indexOf(DELIMITER) >= 0)
			setOptions(parseOptionsString(value));			
		else
			setValue(value);		
	}

	public String[] getOptions() {
		return options;
	}
	
	/**
	 * Joins choices with no trailing delimiter: {a,b} gives "a|b". Null or empty options give
	 * null.
	 */
	public String getOptionsAsDelimitedString(){
		if (options == null || options.length == 0)
			return null;		
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < options.length; i++){
			buf.append(options[i] + (i+1 < options.length ? DELIMITER : ""));
		}
		return buf.toString();
	}
	
	public String getValue() {
		return value;
	}

	public void setOptions(String[] options) {
		this.options = options;
		// A value that is already set is kept; only a null value takes the first choice.
		if (options != null && options.length > 0 && value == null)
			setValue(options[0]);
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Method to parse the string-delimited options and convert them to an array of strings
	 * containing the individual option entries
	 * @param optionsStr
	 * @return
	 */
	public String[] parseOptionsString(String optionsStr){
		// StringTokenizer skips empty tokens, so "a||b|" gives {a,b}. Null or blank input gives
		// null.
		if (optionsStr == null || optionsStr.trim().length() == 0)
			return null;
		// use a tokenizer on the string which contains the options delimeted 
		// by the DELIMETER string
		StringTokenizer strTok = new StringTokenizer(optionsStr, DELIMITER);		
		ArrayList newOptions = new ArrayList(strTok.countTokens());
		while (strTok.hasMoreTokens()){
			String option = (String) strTok.nextElement();
			if (option != null && option.length() > 0)
				newOptions.add(option);
		}
		return (String[]) newOptions.toArray(new String[newOptions.size()]);
	}
	
	
	/**
	 * An instance is returned as is and a String is parsed; anything else, including null, gives
	 * null.
	 */
	public static EnvironmentValue getEnvironmentValue(Object envValue){
		if (envValue instanceof EnvironmentValue){
			return (EnvironmentValue)envValue;
		} else if (envValue instanceof String){
			return new EnvironmentValue((String)envValue);
		} else
			return null;
	}
	
	/**
	 * Overrides parent for display purposes
	 */
	public String toString(){
		return value;
	}

	/**
	 * Must mirror writeExternal: a boolean that is true when the value is null, the value if
	 * present, a count, then that many strings.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Read the value only if the value exists
		boolean emptyVal = in.readBoolean();
		if (!emptyVal){
			value = in.readUTF();
		}
		int numOpts = in.readInt();
		if (numOpts > 0){
			String[] theOpts = new String[numOpts];
			for (int i = 0; i < numOpts; i++){
				theOpts[i] = in.readUTF();
			}
			// The value is read before the options so that a stored value is not replaced by the
			// first choice.
			setOptions(theOpts);
		}
		
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// only write value if it's non-null
		out.writeBoolean(getValue() == null);
		if (getValue() != null)
			out.writeUTF(getValue());
		// write out the size of the options array
		if (options == null || options.length <= 0)
			out.writeInt(0);
		else {
			out.writeInt(options.length);
			for (int i = 0; i < options.length; i++){
				out.writeUTF(options[i]);
			}
		}
	}	
}
