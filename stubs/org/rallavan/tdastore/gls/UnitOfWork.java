// Stand-in for the host platform's unit of work: makes relations ready, fetching their slots and running their logic.
package org.rallavan.tdastore.gls;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;

import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.lowlevel.RetrievedObject;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;
import org.zinutils.exceptions.WrappedException;

public abstract class UnitOfWork {
	final TDAStorage storage;

	protected UnitOfWork(TDAStorage storage) {
		this.storage = storage;
	}

	public abstract Object trait(Class<?> trait);

	public Relation relation(RelationHandler handler) {
		return new Relation(this, handler);
	}

	public Object read(Relation r, String slot) {
		return r.slots.get(slot);
	}

	public void fatalError(Throwable ex) {
		throw WrappedException.wrap(ex);
	}

	public void makeReady(Relation r) {
		while (!r.fetches.isEmpty()) {
			Relation.Fetch f = r.fetches.remove(0);
			storage.retrieve(this, f.id(), new TDARetrieveHandler() {
				@Override
				public void notfound() {
					r.slots.put(f.slot(), f.function().apply(null));
				}

				@Override
				public <T> void found(RetrievedObject<T> retrieved) {
					r.slots.put(f.slot(), f.function().apply(retrieved.object()));
				}

				@Override
				public void error(Throwable ex) {
					fatalError(ex);
				}
			});
		}
		while (!r.logic.isEmpty()) {
			Relation.Logic l = r.logic.remove(0);
			Parameter[] params = l.method().getParameters();
			Object[] args = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				Slot slot = params[i].getAnnotation(Slot.class);
				if (slot != null)
					args[i] = r.slots.get(slot.value());
				else if (params[i].getType().isInstance(this))
					args[i] = this;
				else if (params[i].getType() == Relation.class)
					args[i] = r;
			}
			try {
				l.method().invoke(l.handler(), args);
			} catch (InvocationTargetException ex) {
				throw WrappedException.wrap(ex.getCause());
			} catch (IllegalAccessException ex) {
				throw WrappedException.wrap(ex);
			}
		}
	}
}
