package com.brinonix.buildmodel.core.internal;

/**
 * One environment variable of a project: its value, which offers options when written as
 * "a|b|c", the console's action and mode, its place in the group and the value chosen for a run.
 */
public class Environment implements Comparable {
	private String name = null;
	private EnvironmentValue value = null;
	private String action = null;
	private String mode = null;
	private int position = 0;
	private String choice = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value == null ? null : value.getValue();
	}

	public void setValue(String value) {
		this.value = new EnvironmentValue(value);
	}

	/**
	 * The options of an "a|b|c" value, or null for a plain value.
	 */
	public String[] getValueOptions() {
		return value == null ? null : value.getOptions();
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getChoice() {
		return choice;
	}

	public void setChoice(String choice) {
		this.choice = choice;
	}

	/**
	 * Orders entries by position.
	 */
	public int compareTo(Object other) {
		int otherPosition = ((Environment)other).getPosition();
		if (position < otherPosition) {
			return -1;
		}
		return position == otherPosition ? 0 : 1;
	}
}
