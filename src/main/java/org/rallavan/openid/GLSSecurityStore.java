/*
 * Manages session tokens in storage through GLS relations. It creates random tokens that expire
 * after an hour, pushes that expiry back, and binds a token either to a credential being
 * registered or to an identity. It also copies token fields into relation slots. Most steps run as
 * relation logic: values are loaded into slots, records are fetched into slots by id, and a named
 * method whose @Slot parameters match those slots runs once the relation is ready. Tokens given to
 * the public methods have the form "<token>.<domain>", which parseToken turns back into a storage
 * id.
 */
package org.rallavan.openid;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.common.UOWHost;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.gls.GLUnitOfWork;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.CantHappenException;
import org.zinutils.utils.IRandom;
import org.zinutils.utils.StringUtil;

public class GLSSecurityStore implements SecurityStore, RelationHandler {
	private final Logger logger = LoggerFactory.getLogger("SecurityStore");
	private static final int TokenTTL = 3600; // an hour
	private final TDAStorage storage;
	private final ZiIdFactory factory;
	private final IRandom random;
	
	public GLSSecurityStore(@Param("storage") TDAStorage storage, @Param("idfactory") ZiIdFactory factory, @Param("random") IRandom random) {
		this.storage = storage;
		this.factory = factory;
		this.random = random;
	}
	
	/**
	 * Runs generateNewToken as relation logic; GLS errors are only logged.
	 */
	@Override
	public void newSessionToken(UnitOfWork uow, Relation r) {
		try {
			r.logic(this, "generateNewToken");
		} catch (GLSException ex) {
			logger.error("GLS Issues", ex);
		}
	}

	/**
	 * The token and its secret are each a random non-negative long in hex. The record is stored
	 * under the unit of work's host and expires TokenTTL seconds after creation. The token and its
	 * object are also loaded into the new_userid and as_token slots.
	 */
	public void generateNewToken(UnitOfWork uow, Relation r) {
		GLUnitOfWork zu = (GLUnitOfWork) uow;
		String token = StringUtil.hex(random.nextLong(Long.MAX_VALUE), 16);
		String secret = StringUtil.hex(random.nextLong(Long.MAX_VALUE), 16);
		logger.info("Creating session token " + token);
		ZiId id = factory.simple("security", ((UOWHost) uow.trait(UOWHost.class)).host, "token", token);
		RallavanSecurityToken obj = new JVMSecurityToken(zu, token, secret);
		r.load("new_userid", token);
		r.load("as_token", obj);
		r.create(id.toString(), obj, storage.expireAfter(TokenTTL, ChronoUnit.SECONDS));
	}

	@Override
	public void touchToken(Relation r, String token) {
		logger.info("Touching session token " + token);
		// Sets the record's expiry to TokenTTL seconds from now. The id is built from the current
		// host and the token exactly as given, without parseToken.
		r.touch(factory.simple("security", (((UOWHost) r.uow().trait(UOWHost.class)).host), "token", token).toString(), storage.expireAfter(TokenTTL, ChronoUnit.SECONDS));
	}

	/**
	 * Credentials are looked up under the fixed domain "cross.domain" by URL-encoded name,
	 * whatever the host. The session and credential records are both fetched into slots before
	 * doBindingOfCred runs. GLS or encoding errors fail the whole unit of work.
	 */
	@Override
	public void bindSessionToCredential(UnitOfWork uow, String token, String cred) {
		if (token == null)
			throw new RuntimeException("No token set");
		try {
			ZiId tokid = parseToken(token);
			ZiId credid = factory.simple("security", "cross.domain", "credential", URLEncoder.encode(cred, "UTF-8"));
			Relation r = uow.relation(this);
			r.load("tokid", tokid.toString());
			r.load("credName", cred);
			r.get("currentSession", tokid.toString());
			r.get("cred", credid.toString());
			r.logic("doBindingOfCred");
			uow.makeReady(r);
		} catch (GLSException ex) {
			logger.error("GLS Issues", ex);
			uow.fatalError(ex);
		} catch (UnsupportedEncodingException e) {
			logger.error("Encoding URL " + cred, e);
			uow.fatalError(e);
		}
	}

	/**
	 * Splits at the first dot, so "ab12.host.one" gives token "ab12" in domain "host.one". A token
	 * without a dot is rejected.
	 */
	private ZiId parseToken(String token) {
		int first = token.indexOf(".");
		if (first == -1)
			throw new RuntimeException("invalid token - no domain: " + token);
		String domain = token.substring(first+1);
		token = token.substring(0, first);
		return factory.simple("security", domain, "token", token);
	}

	public void doBindingOfCred(UnitOfWork uow, Relation r, @Slot("tokid") String tokid, @Slot("currentSession") RallavanSecurityToken obj, @Slot("credName") String credName, @Slot("cred") Credential cred) {
		if (obj == null) {
			logger.error("no valid session in doBindingOfCred");
			uow.fatalError(new CantHappenException("no valid session in doBindingOfCred for token " + tokid));
			return;
		}
		// When no credential record exists for the name, the session is marked as registering that
		// name. Otherwise it takes the identity of the existing credential.
		if (cred == null) {
			logger.info("Marking " + obj + " as registering " + credName);
			obj.setRegistering(credName);
		} else {
			logger.info("Binding identity for " + obj + " to " + cred);
			obj.setIdentity(cred.identity());
		}
		r.update(tokid, obj);
	}

	@Override
	public void bindSessionToIdentity(UnitOfWork uow, String token, Identity id) {
		try {
			ZiId tokid = parseToken(token);
			Relation r = uow.relation(this);
			r.load("tokid", tokid);
			r.load("desiredIdentity", id);
			r.get("currentSession", tokid.toString());
			r.logic(this, "doSessionBinding");
			uow.makeReady(r);
		} catch (GLSException e) {
			logger.error("GLS issues", e);
		}
	}

	/**
	 * Registering is cleared first because, for a JVMSecurityToken, state() reports REGISTERING
	 * whenever that field is set, even if an identity is present. After this step the token reads
	 * as WELLKNOWN.
	 */
	public void doSessionBinding(Relation r, @Slot("tokid") ZiId tokid, @Slot("currentSession") RallavanSecurityToken st, @Slot("desiredIdentity") Identity id) {
		if (st == null) {
			logger.error("no valid session in doSessionBinding");
			r.uow().fatalError(new CantHappenException("no valid session in doSessionBinding for token " + tokid));
			return;
		}
		st.clearRegistering();
		st.setIdentity(id.ziid());
		r.update(tokid.toString(), st);
	}

	@Override
	public void getIdentityFor(Relation r, String slot, String token) {
		ZiId tokid = parseToken(token);
		// Each of these getters maps the token record into the slot, and the mapping yields null
		// when no record exists.
		r.get(slot, tokid.toString(), (RallavanSecurityToken st) -> st != null?st.getIdentity():null);
	}
	
	@Override
	public void getIdentity(Relation r, String slot, ZiId identityId) {
		r.get(slot, identityId.toString());
	}

	@Override
	public void getTokenState(Relation r, String slot, String token) {
		ZiId tokid = parseToken(token);
		r.get(slot, tokid.toString(), (RallavanSecurityToken st) -> st != null?st.state():null);
	}

	@Override
	public void getTokenSecret(Relation r, String slot, String token) {
		ZiId tokid = parseToken(token);
		r.get(slot, tokid.toString(), (RallavanSecurityToken st) -> st != null?st.getSecret():null);
	}

	@Override
	public void getCredentialFor(Relation r, String slot, String token) {
		ZiId tokid = parseToken(token);
		// For a JVMSecurityToken, getRegistering throws when the token is not registering, so this
		// mapping throws instead of yielding null in that case.
		r.get(slot, tokid.toString(), (RallavanSecurityToken st) -> st != null?st.getRegistering():null);
	}

	@Override
	public void deleteToken(Relation r, String token) {
		ZiId tokid = parseToken(token);
		r.delete(tokid.toString());
	}
}
