/*
 * Detects replayed OpenID nonces by trying to create one storage record per user, provider URL and
 * nonce. A successful create means the nonce is new, and an existing record means it was seen
 * before. The check blocks on the asynchronous create for up to five seconds and needs a current
 * GLUnitOfWork from the transaction manager.
 */
package org.rallavan.openid;

import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.openid4java.consumer.AbstractNonceVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.common.UOWHost;
import org.rallavan.gls.GLUnitOfWork;
import org.rallavan.interfaces.RelationProvider;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.fl.JVMNonce;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.lowlevel.TDACreateHandler;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.WrappedException;

public class GLSNonceVerifier extends AbstractNonceVerifier {
	private final Logger logger = LoggerFactory.getLogger("SecurityStore");
	private final TDAStorage storage;
	private final ZiIdFactory factory;
	private final TxManager txmanager;
	private final RelationProvider relationProvider;

	public GLSNonceVerifier(@Param("txmanager") TxManager txmanager, @Param("storage") TDAStorage storage, @Param("idfactory") ZiIdFactory factory, @Param("relationProvider") RelationProvider relationProvider) {
		// Passes 60 to the base class as the maximum nonce age in seconds, which matches the
		// one-minute time stored with each nonce.
		super(60);
		this.txmanager = txmanager;
		this.storage = storage;
		this.factory = factory;
		this.relationProvider = relationProvider;
	}
	
	@Override
	protected int seen(Date whenSeen, String opUrl, final String nonce) {
		GLUnitOfWork zu = (GLUnitOfWork) txmanager.currentUOW();
		Relation r = relationProvider.getRelation();
		String userid = (String) zu.read(r, "userid");
		logger.info("have userid = " + userid);
		try {
			ZiId uniqueId = factory.simple("openidconsumer", ((UOWHost) zu.trait(UOWHost.class)).host, "nonces", userid + "/" + URLEncoder.encode(opUrl, "UTF-8") + "/"
					+ URLEncoder.encode(nonce, "UTF-8"));
			CompletableFuture<Integer> ret = new CompletableFuture<>();
			// The stored object records a time 60 * 1000 ms, one minute, after now. The callback
			// decides the result: success returns OK, and an already-existing record returns SEEN.
			storage.create(zu, uniqueId.toString(), new JVMNonce(zu).setNonce(new Date(new Date().getTime() + 60*1000)), new TDACreateHandler() {
				
				@Override
				public void success() {
					logger.info("Created new nonce");
					ret.complete(OK);
				}
				
				@Override
				public void error(Throwable ex) {
					logger.error("Error saving nonce", ex);
					// A storage error is rethrown below like a timeout, so the nonce is not accepted.
					ret.completeExceptionally(ex);
				}
				
				@Override
				public void alreadyExists() {
					ret.complete(SEEN);
				}
			});
			// A timeout, an interruption or a storage error reaches the catch and is wrapped and
			// rethrown, so seen returns a value only when the create has been confirmed or refused
			// as existing.
			return ret.get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			throw WrappedException.wrap(e);
		}
	}
}
