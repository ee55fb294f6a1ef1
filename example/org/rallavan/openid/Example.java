/*
 * Walks the module's three storage-backed parts through one run for the given domain: a session
 * token store, an OpenID association store and a nonce verifier. All three share one in-memory
 * TDAStorage and one request relation whose userid is the credential. The session token is opened,
 * bound to the credential, then bound to an identity, touched and deleted. An association is then
 * saved, used to sign an assertion that is verified twice, and removed. Store getters write into
 * named slots of the request, and each print reads those slots only after makeReady on it.
 */
package org.rallavan.openid;

import java.net.URL;
import java.security.SecureRandom;
import java.time.Clock;

import org.openid4java.association.Association;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.discovery.UrlIdentifier;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.ParameterList;
import org.openid4java.server.IncrementalNonceGenerator;
import org.rallavan.gls.GLUnitOfWork;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.Relation;

/**
 * Does the host's part by hand: builds the module's three classes for one domain and runs each job once.
 * Usage: Example DOMAIN CREDENTIAL OP_ENDPOINT
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// Expects arguments in the order DOMAIN CREDENTIAL OP_ENDPOINT; with fewer than three,
		// this line throws ArrayIndexOutOfBoundsException.
		String domain = args[0], cred = args[1], provider = args[2];
		TDAStorage storage = new TDAStorage(Clock.systemUTC());
		ZiIdFactory factory = new ZiIdFactory();
		GLUnitOfWork uow = new GLUnitOfWork(storage, domain);
		Relation request = uow.relation(null);
		request.load("userid", cred);
		SecureRandom random = new SecureRandom();
		GLSSecurityStore security = new GLSSecurityStore(storage, factory, random::nextLong);
		// The association store and nonce verifier take suppliers, so they see this unit of work
		// and this request each time they are called.
		GLSAssociationStore associations = new GLSAssociationStore(storage, factory, () -> uow, () -> request);
		GLSNonceVerifier nonces = new GLSNonceVerifier(() -> uow, storage, factory, () -> request);

		security.newSessionToken(uow, request);
		uow.makeReady(request);
		String session = (String) uow.read(request, "new_userid");
		// The full token is the 16-digit hex session plus the domain, such as
		// 0123456789abcdef.example.org; touchToken below takes only the bare session.
		String token = session + "." + domain;
		security.bindSessionToCredential(uow, token, cred);
		security.getTokenState(request, "state", token);
		security.getCredentialFor(request, "registering", token);
		security.getTokenSecret(request, "secret", token);
		uow.makeReady(request);
		System.out.println("1. session " + token + " is " + uow.read(request, "state") + " " + uow.read(request, "registering") + ", secret " + uow.read(request, "secret"));

		ZiId identity = factory.simple("identity", domain, "user", cred);
		security.bindSessionToIdentity(uow, token, () -> identity);
		security.getTokenState(request, "state", token);
		security.getIdentityFor(request, "identity", token);
		uow.makeReady(request);
		System.out.println("2. session is " + uow.read(request, "state") + " as " + uow.read(request, "identity"));

		security.touchToken(request, session);
		security.deleteToken(request, token);
		security.getTokenState(request, "state", token);
		uow.makeReady(request);
		System.out.println("3. session touched and deleted, state " + uow.read(request, "state"));

		ConsumerManager manager = new ConsumerManager();
		manager.setAssociations(associations);
		manager.setNonceVerifier(nonces);
		// An HMAC-SHA256 association with a random hex handle that expires 3600 seconds, one hour,
		// from now.
		Association saved = Association.generateHmacSha256(Long.toHexString(random.nextLong()), 3600);
		associations.save(provider, saved);
		System.out.println("4. association " + saved.getHandle() + " saved to expire " + saved.getExpiry() + ", loaded to expire " + associations.load(provider).getExpiry());

		String claimed = new UrlIdentifier(provider + "/id/" + cred).getIdentifier();
		String returnTo = "https://" + domain + "/openid/return";
		AuthSuccess assertion = AuthSuccess.createAuthSuccess(provider, claimed, claimed, false, returnTo, new IncrementalNonceGenerator().next(), null, saved, true);
		DiscoveryInformation discovered = new DiscoveryInformation(new URL(provider), new UrlIdentifier(claimed));
		ParameterList response = new ParameterList(assertion.getParameterMap());
		// Both verify calls present the same nonce, and the left one runs first; the second is
		// refused as a replay, so its verified id prints as null.
		System.out.println("5. verified " + manager.verify(returnTo, response, discovered).getVerifiedId() + ", replayed " + manager.verify(returnTo, response, discovered).getVerifiedId());

		associations.remove(provider, saved.getHandle());
		System.out.println("6. association removed, load gives " + associations.load(provider, saved.getHandle()));
	}
}
