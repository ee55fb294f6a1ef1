// Stand-in for the host platform's relation: the slots of a request, what to fetch into them, and the logic to run then.
package org.rallavan.tdastore.gls;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.rallavan.tdastore.lowlevel.TDACreateHandler;
import org.rallavan.tdastore.lowlevel.TDADeleteHandler;

public class Relation {
	record Fetch(String slot, String id, Function<Object, ?> function) {
	}

	record Logic(RelationHandler handler, Method method) {
	}

	private final UnitOfWork uow;
	private final RelationHandler handler;
	final Map<String, Object> slots = new HashMap<>();
	final List<Fetch> fetches = new ArrayList<>();
	final List<Logic> logic = new ArrayList<>();

	Relation(UnitOfWork uow, RelationHandler handler) {
		this.uow = uow;
		this.handler = handler;
	}

	public UnitOfWork uow() {
		return uow;
	}

	public void load(String slot, Object value) {
		slots.put(slot, value);
	}

	public void get(String slot, String id) {
		get(slot, id, Function.identity());
	}

	@SuppressWarnings("unchecked")
	public <T> void get(String slot, String id, Function<T, ?> function) {
		fetches.add(new Fetch(slot, id, (Function<Object, ?>) function));
	}

	public void logic(String method) throws GLSException {
		logic(handler, method);
	}

	public void logic(RelationHandler handler, String method) throws GLSException {
		Method m = Arrays.stream(handler.getClass().getMethods()).filter(x -> x.getName().equals(method)).findFirst()
				.orElseThrow(() -> new GLSException("no logic method " + method + " on " + handler));
		logic.add(new Logic(handler, m));
	}

	public void create(String id, Object obj, Instant expiry) {
		uow.storage.create(uow, id, obj, expiry, new TDACreateHandler() {
			@Override
			public void success() {
			}

			@Override
			public void error(Throwable ex) {
				uow.fatalError(ex);
			}

			@Override
			public void alreadyExists() {
				uow.fatalError(new GLSException("already exists: " + id));
			}
		});
	}

	public void update(String id, Object obj) {
		uow.storage.update(id, obj);
	}

	public void touch(String id, Instant expiry) {
		uow.storage.touch(id, expiry);
	}

	public void delete(String id) {
		uow.storage.delete(uow, id, new TDADeleteHandler() {
			@Override
			public void success() {
			}

			@Override
			public void error(Throwable ex) {
				uow.fatalError(ex);
			}
		});
	}
}
