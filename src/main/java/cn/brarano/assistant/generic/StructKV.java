/*
 * A value and its display text; Address uses area codes as values and area names as text.
 */
package cn.brarano.assistant.generic;

public class StructKV {
	private String value;
	private String text;

	public StructKV(String value, String text) {
		this.value = value;
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	public String getText() {
		return text;
	}
}
