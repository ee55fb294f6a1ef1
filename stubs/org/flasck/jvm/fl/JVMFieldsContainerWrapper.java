// Stand-in for the maker's FLAS runtime library: a struct object that keeps each field under its name.
package org.flasck.jvm.fl;

import java.util.HashMap;
import java.util.Map;

import org.flasck.jvm.FLEvalContext;

public class JVMFieldsContainerWrapper {
	private final Map<String, Object> fields = new HashMap<>();

	public JVMFieldsContainerWrapper(FLEvalContext cx, String type) {
	}

	public void set(String field, Object value) {
		fields.put(field, value);
	}

	public Object get(String field) {
		return fields.get(field);
	}

	public void clear(String field) {
		fields.remove(field);
	}
}
