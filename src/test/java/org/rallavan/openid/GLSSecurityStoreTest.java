/*
 * Checks GLSSecurityStore over in-memory storage driven by a hand-moved clock, for requests to the
 * host example.org. Each store getter writes its result into a slot of a relation. So read hands
 * the getter a fresh relation and slot name, makes the relation ready and returns that slot.
 * openSession does the same for a new token and appends the host, giving the full token that the
 * other calls take. The cases follow a session from empty through registering to well known,
 * across its one-hour expiry, and into deletion.
 */
package org.rallavan.openid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.function.BiConsumer;

import org.junit.Test;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.gls.GLUnitOfWork;
import org.rallavan.interfaces.CredState;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.Relation;

public class GLSSecurityStoreTest {
	private final MovableClock clock = new MovableClock();
	private final TDAStorage storage = new TDAStorage(clock);
	private final ZiIdFactory factory = new ZiIdFactory();
	private final GLUnitOfWork uow = new GLUnitOfWork(storage, "example.org");
	private final GLSSecurityStore store = new GLSSecurityStore(storage, factory, new SecureRandom()::nextLong);
	private final ZiId aliceId = factory.simple("identity", "example.org", "user", "alice");

	private String openSession() {
		Relation r = uow.relation(null);
		store.newSessionToken(uow, r);
		uow.makeReady(r);
		return uow.read(r, "new_userid") + ".example.org";
	}

	private Object read(BiConsumer<Relation, String> getter) {
		Relation r = uow.relation(null);
		getter.accept(r, "out");
		uow.makeReady(r);
		return uow.read(r, "out");
	}

	private Object state(String token) {
		return read((r, slot) -> store.getTokenState(r, slot, token));
	}

	@Test
	public void newSessionTokenStoresAnEmptySessionUnderTheRequestHost() {
		Relation r = uow.relation(null);
		store.newSessionToken(uow, r);
		uow.makeReady(r);
		String token = (String) uow.read(r, "new_userid");
		RallavanSecurityToken obj = (RallavanSecurityToken) uow.read(r, "as_token");
		assertTrue(token.matches("[0-9a-f]{16}"));
		assertTrue(obj.getSecret().matches("[0-9a-f]{16}"));
		// The session is stored under the unit of work's host, so lookups need the .example.org
		// suffix, which newSessionToken does not return itself.
		assertEquals(CredState.EMPTY, state(token + ".example.org"));
		assertEquals(obj.getSecret(), read((r2, slot) -> store.getTokenSecret(r2, slot, token + ".example.org")));
	}

	@Test
	public void aSessionIsGoneAnHourAfterItWasMadeOrLastTouched() {
		String kept = openSession();
		String left = openSession();
		clock.advance(Duration.ofMinutes(50));
		// touchToken takes the bare session, not the full token, and acts on a relation that is
		// never made ready.
		store.touchToken(uow.relation(null), kept.substring(0, 16));
		clock.advance(Duration.ofMinutes(10));
		assertNull(state(left));
		assertEquals(CredState.EMPTY, state(kept));
		clock.advance(Duration.ofMinutes(49));
		assertEquals(CredState.EMPTY, state(kept));
		clock.advance(Duration.ofMinutes(1));
		assertNull(state(kept));
	}

	@Test
	public void anUnknownCredentialRegistersThenBindingAnIdentityMakesItWellKnown() {
		String token = openSession();
		store.bindSessionToCredential(uow, token, "alice@example.org");
		assertEquals(CredState.REGISTERING, state(token));
		assertEquals("alice@example.org", read((r, slot) -> store.getCredentialFor(r, slot, token)));

		store.bindSessionToIdentity(uow, token, () -> aliceId);
		assertEquals(CredState.WELLKNOWN, state(token));
		assertSame(aliceId, read((r, slot) -> store.getIdentityFor(r, slot, token)));
		// Once an identity is bound, asking for the credential fails the read instead of giving
		// null.
		assertThrows(RuntimeException.class, () -> read((r, slot) -> store.getCredentialFor(r, slot, token)));
	}

	@Test
	public void aStoredCredentialBindsItsIdentityAtOnce() {
		Identity alice = () -> aliceId;
		Relation host = uow.relation(null);
		host.create(aliceId.toString(), alice, null);
		host.create(factory.simple("security", "cross.domain", "credential", "alice%40example.org").toString(), (Credential) () -> aliceId, null);
		String token = openSession();
		store.bindSessionToCredential(uow, token, "alice@example.org");
		assertEquals(CredState.WELLKNOWN, state(token));
		ZiId bound = (ZiId) read((r, slot) -> store.getIdentityFor(r, slot, token));
		// getIdentity, given the id bound to the session, returns the very Identity object stored
		// above.
		assertSame(alice, read((r, slot) -> store.getIdentity(r, slot, bound)));
	}

	@Test
	public void signingInFailsTheRequestWithoutAStoredSession() {
		String token = openSession();
		// A null token, the bare session with no host, and a token with the wrong host suffix each
		// fail.
		assertThrows(RuntimeException.class, () -> store.bindSessionToCredential(uow, null, "alice"));
		assertThrows(RuntimeException.class, () -> store.bindSessionToCredential(uow, token.substring(0, 16), "alice"));
		assertThrows(RuntimeException.class, () -> store.bindSessionToCredential(uow, token.substring(0, 16) + ".org", "alice"));
	}

	@Test
	public void aMissingSessionReadsAsNull() {
		String token = openSession();
		// The deletion takes effect without the relation ever being made ready.
		store.deleteToken(uow.relation(null), token);
		assertNull(state(token));
		assertNull(read((r, slot) -> store.getTokenSecret(r, slot, token)));
		assertNull(read((r, slot) -> store.getIdentityFor(r, slot, token)));
		assertNull(read((r, slot) -> store.getCredentialFor(r, slot, token)));
	}
}
