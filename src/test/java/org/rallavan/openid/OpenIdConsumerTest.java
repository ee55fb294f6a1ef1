/*
 * Checks GLSAssociationStore and GLSNonceVerifier plugged into an openid4java ConsumerManager,
 * over in-memory storage and a hand-moved clock. Both read the unit of work and the current
 * request through suppliers. requestBy replaces the request with one whose userid is the given
 * user, so switching user changes what both stores see. Before each case, alice has a one-hour
 * association saved for the provider. assertion signs a positive assertion with that association
 * and a fresh nonce, and verify checks a response against the provider and claimed id.
 */
package org.rallavan.openid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.time.Duration;
import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.openid4java.association.Association;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.consumer.NonceVerifier;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.discovery.UrlIdentifier;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.ParameterList;
import org.openid4java.server.IncrementalNonceGenerator;
import org.rallavan.gls.GLUnitOfWork;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.lowlevel.TDACreateHandler;

public class OpenIdConsumerTest {
	private static final String OP = "https://op.example.net/server";
	private static final String CLAIMED = OP + "/id/alice";
	private static final String RETURN_TO = "https://example.org/openid/return";
	private final MovableClock clock = new MovableClock();
	private final TDAStorage storage = new TDAStorage(clock);
	private final ZiIdFactory factory = new ZiIdFactory();
	private final GLUnitOfWork uow = new GLUnitOfWork(storage, "example.org");
	/**
	 * Not final: the lambdas below read this field on each call, so requestBy takes effect on
	 * stores built before it.
	 */
	private Relation request;
	private final GLSAssociationStore associations = new GLSAssociationStore(storage, factory, () -> uow, () -> request);
	private final GLSNonceVerifier nonces = new GLSNonceVerifier(() -> uow, storage, factory, () -> request);
	private final ConsumerManager manager = new ConsumerManager();
	private final Association saved = Association.generateHmacSha256("handle-1", 3600);

	private void requestBy(String user) {
		request = uow.relation(null);
		request.load("userid", user);
	}

	private Object verify(ParameterList response) throws Exception {
		return manager.verify(RETURN_TO, response, new DiscoveryInformation(new URL(OP), new UrlIdentifier(CLAIMED))).getVerifiedId();
	}

	private ParameterList assertion() throws Exception {
		// Arguments, in order: the provider; CLAIMED as both claimed id and delegate; OpenID 2
		// mode (compatibility false); the return URL; a fresh nonce; no invalidated handle; the
		// saved association; and sign now.
		return new ParameterList(AuthSuccess.createAuthSuccess(OP, CLAIMED, CLAIMED, false, RETURN_TO, new IncrementalNonceGenerator().next(), null, saved, true).getParameterMap());
	}

	@Before
	public void setUp() {
		manager.setAssociations(associations);
		manager.setNonceVerifier(nonces);
		requestBy("alice");
		associations.save(OP, saved);
	}

	@Test
	public void aSavedAssociationLoadsAndVerifiesAnAssertion() throws Exception {
		// Loading by provider alone and loading by provider and handle must both give back the
		// saved handle and MAC key bytes.
		for (Association loaded : new Association[] { associations.load(OP), associations.load(OP, "handle-1") }) {
			assertEquals("handle-1", loaded.getHandle());
			assertArrayEquals(saved.getMacKey().getEncoded(), loaded.getMacKey().getEncoded());
			// The expiries need only agree to within one second.
			assertTrue(Math.abs(loaded.getExpiry().getTime() - saved.getExpiry().getTime()) < 1000);
		}
		assertEquals(CLAIMED, String.valueOf(verify(assertion())));
		associations.remove(OP, "handle-1");
		assertNull(associations.load(OP, "handle-1"));
	}

	@Test
	public void anAssociationIsPerUserAndGoneAtItsExpiry() {
		requestBy("bob");
		assertNull(associations.load(OP));
		assertNull(associations.load(OP, "handle-1"));
		requestBy("alice");
		clock.advance(Duration.ofSeconds(3599));
		assertEquals("handle-1", associations.load(OP).getHandle());
		clock.advance(Duration.ofSeconds(2));
		assertNull(associations.load(OP));
		assertNull(associations.load(OP, "handle-1"));
	}

	@Test
	public void aReplayedAssertionIsRefused() throws Exception {
		ParameterList response = assertion();
		assertEquals(CLAIMED, String.valueOf(verify(response)));
		// Verifying the same response again presents the same nonce, so the manager refuses it and
		// the verified id is null.
		assertNull(verify(response));
	}

	@Test
	public void anotherUserHasNotSeenTheNonce() {
		String nonce = new IncrementalNonceGenerator().next();
		// The first sight of a nonce from a provider gives OK and the second gives SEEN; for bob
		// the same nonce is new, so nonces are kept per user.
		assertEquals(NonceVerifier.OK, nonces.seen(OP, nonce));
		assertEquals(NonceVerifier.SEEN, nonces.seen(OP, nonce));
		requestBy("bob");
		assertEquals(NonceVerifier.OK, nonces.seen(OP, nonce));
	}

	@Test
	public void aNonceThatStorageFailsToRecordIsNotAccepted() {
		// Storage whose create always reports an error through its handler instead of storing
		// anything.
		TDAStorage failing = new TDAStorage(clock) {
			@Override
			public void create(UnitOfWork u, String id, Object obj, Instant expiry, TDACreateHandler handler) {
				handler.error(new IllegalStateException("storage unavailable"));
			}
		};
		GLSNonceVerifier verifier = new GLSNonceVerifier(() -> uow, failing, factory, () -> request);
		// When the nonce cannot be recorded, seen must throw rather than answer OK.
		assertThrows(RuntimeException.class, () -> verifier.seen(OP, new IncrementalNonceGenerator().next()));
	}
}
