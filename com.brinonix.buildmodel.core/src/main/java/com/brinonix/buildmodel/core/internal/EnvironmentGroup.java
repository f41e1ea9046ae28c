/*
 * Holds a project's environment entries as an ordered list, plus a group name. The group is either
 * built by hand or loaded from Projects.listProjectEnvironment. The ordered flag records whether
 * envs is known to be sorted: addEnv and replaceEnv clear it, and orderByPosition sets it.
 * newEnvironmentEntry sorts first when the flag is clear, so it can take the position after the
 * last entry. Name lookups compare each entry's name in list order.
 */
package com.brinonix.buildmodel.core.internal;

import com.brinonix.buildmodel.core.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class EnvironmentGroup  {
	
	private ArrayList envs = new ArrayList();
	private String groupName= "";
	/**
	 * When true, envs is known to be sorted by orderByPosition since the last unsorted change.
	 */
	private boolean ordered = false;
	
	public void addEnv(Environment env){
		envs.add(env);
		ordered = false;
	}
	
	/**
	 * Positions 0, 2 and 5 give the new entry position 6, and an empty list gives 0. The list
	 * stays sorted because the new entry goes at the end.
	 */
	public void newEnvironmentEntry(String name, String value, String action, String mode) {
		Environment env = new Environment();
		env.setName(name);
		env.setValue(value);
		env.setAction(action);
		env.setMode(mode);
		if(!ordered) {
			orderByPosition();
		}
		int lastPosition = 0;
		if(envs.size() > 0) {
			lastPosition = ((Environment)(envs.get(envs.size()-1))).getPosition()+1;
		}
		env.setPosition(lastPosition);
		envs.add(env);
		ordered = true;
	}
	
	/**
	 * Returns the first entry whose name matches, or null if none does.
	 */
	public Environment getEnv(String name){
		for(int i=0 ; i< envs.size();i++){
			if (((Environment)envs.get(i)).getName().equals(name)){
				return (Environment)envs.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Every entry with the given name is replaced, not just the first. ordered is cleared because
	 * the new entry's position may differ.
	 */
	public void replaceEnv(String name,Environment newEnv){
		for(int i=0 ; i< envs.size();i++){
			if (((Environment)envs.get(i)).getName().equals(name)){
				envs.set(i, newEnv);
				ordered = false;
			}
		}
	}
	
	
	public EnvironmentGroup(){
		super();
	}
	
	/**
	 * Rows that are not Hashtables are skipped. The row with eid 0 supplies the group name, and
	 * every other row becomes an entry through addEnv, so ordered is false after loading.
	 */
	public EnvironmentGroup(Projects source, int pid) {
		
		ArrayList propList = (ArrayList)source.listProjectEnvironment(pid);
		for (int j =0; j < propList.size(); j++) {
			
			if(propList.get(j) instanceof Hashtable) {
				Hashtable singleRecord = (Hashtable)propList.get(j);
				
				Environment env = new Environment();
				int eid = 0;
				
				try {
					eid = Integer.parseInt((String)singleRecord.get("bf_eid"));
				} catch(NumberFormatException nfe) {
					Log.trace("bf_eid is "+singleRecord.get("bf_eid"), this.getClass().toString());
				}
				Log.trace("eid is "+eid, this.getClass().toString());
				// A missing or non-numeric bf_eid also leaves eid at 0, so such a row is read as
				// the group name row.
				if(eid == 0) {
					this.groupName = (String)singleRecord.get("bf_param"); //$NON-NLS-1$
				} else {
					env.setName((String)singleRecord.get("bf_param")); //$NON-NLS-1$
					Log.trace("bf_value was "+singleRecord.get("bf_value"), this.getClass().toString());
					env.setValue((String)singleRecord.get("bf_value")); //$NON-NLS-1$
					Log.trace("env.getName() is now "+env.getValue(), this.getClass().toString());
					Log.trace("ValueOptions are "+env.getValueOptions(), this.getClass().toString());
					env.setAction((String)singleRecord.get("bf_action")); //$NON-NLS-1$
					env.setMode((String)singleRecord.get("bf_mode")); //$NON-NLS-1$
					addEnv(env);
				}
			}
		}
		
		
	}
		

	/**
	 * Returns the internal list itself, so changes made through it are not tracked by the ordered
	 * flag.
	 */
	public List getList(){
		return this.envs;
	}
	
	public void setChoice(int i, String choice){
		Log.trace("Setting choice for element "+i+" to ["+choice+"]", this.getClass().getName());
		((Environment)envs.get(i)).setChoice(choice);
	}
	
	/**
	 * Sets the choice on every entry with this name; a name that matches nothing changes nothing.
	 */
	public void setChoice(String name, String choice){
		for(int i=0;i< envs.size();i++){
			if (((Environment)envs.get(i)).getName().equals(name)){
				Log.trace("Setting choice for element variable "+name+" to ["+choice+"]", this.getClass().getName());
				((Environment)envs.get(i)).setChoice(choice);
			}
		}
	}

	
	/**
	 * Sorts with Environment.compareTo. newEnvironmentEntry reads the last element after this
	 * sort, so it gets the next free position only if that order puts the highest position last.
	 */
	public void orderByPosition(){
		Collections.sort(envs, new Comparator() {
			public int compare(Object o1, Object o2) {
				return (((Environment)o1).compareTo(o2));
			}
		});
		ordered = true;
	}
}
