// Stand-in for the host platform's object storage: objects kept in memory until their expiry.
package org.rallavan.tdastore;

import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.lowlevel.TDACreateHandler;
import org.rallavan.tdastore.lowlevel.TDADeleteHandler;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;

public class TDAStorage {
	private final Clock clock;
	private final Map<String, Stored> objects = new HashMap<>();

	private record Stored(Object obj, Instant expiry) {
	}

	public TDAStorage(Clock clock) {
		this.clock = clock;
	}

	public Instant expireAt(Date when) {
		return when.toInstant();
	}

	public Instant expireAfter(int amount, ChronoUnit unit) {
		return clock.instant().plus(amount, unit);
	}

	public void create(UnitOfWork uow, String id, Object obj, TDACreateHandler handler) {
		create(uow, id, obj, null, handler);
	}

	public void create(UnitOfWork uow, String id, Object obj, Instant expiry, TDACreateHandler handler) {
		boolean created;
		synchronized (this) {
			created = live(id) == null;
			if (created)
				objects.put(id, new Stored(obj, expiry));
		}
		if (created)
			handler.success();
		else
			handler.alreadyExists();
	}

	public void retrieve(UnitOfWork uow, String id, TDARetrieveHandler handler) {
		Stored s = live(id);
		if (s == null)
			handler.notfound();
		else
			handler.found(() -> s.obj());
	}

	public void delete(UnitOfWork uow, String id, TDADeleteHandler handler) {
		synchronized (this) {
			objects.remove(id);
		}
		handler.success();
	}

	public synchronized void update(String id, Object obj) {
		Stored s = live(id);
		if (s != null)
			objects.put(id, new Stored(obj, s.expiry()));
	}

	public synchronized void touch(String id, Instant expiry) {
		Stored s = live(id);
		if (s != null)
			objects.put(id, new Stored(s.obj(), expiry));
	}

	private synchronized Stored live(String id) {
		Stored s = objects.get(id);
		if (s != null && s.expiry() != null && !clock.instant().isBefore(s.expiry())) {
			objects.remove(id);
			return null;
		}
		return s;
	}
}
