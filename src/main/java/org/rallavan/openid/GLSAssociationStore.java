/*
 * Stores OpenID consumer associations for the user whose id is read from the current unit of
 * work's relation, and reads and deletes them again. Each save writes two records under ids built
 * from the host, the user id and the URL-encoded provider URL: a "unique" id that also includes
 * the encoded handle, and an "op" id without it. A lookup or removal with a null handle uses the
 * "op" id. Storage answers through callbacks, so every public method blocks for up to five seconds
 * on a latch or future, which lets the synchronous OpenID interface use it.
 */
package org.rallavan.openid;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.flasck.jvm.FLEvalContext;
import org.openid4java.association.Association;
import org.openid4java.consumer.ConsumerAssociationStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.common.UOWHost;
import org.rallavan.gls.GLUnitOfWork;
import org.rallavan.interfaces.RelationProvider;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.fl.ConsumerAssociation;
import org.rallavan.openid.fl.JVMConsumerAssociation;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.lowlevel.RetrievedObject;
import org.rallavan.tdastore.lowlevel.TDACreateHandler;
import org.rallavan.tdastore.lowlevel.TDADeleteHandler;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.utils.StringUtil;

public class GLSAssociationStore implements ConsumerAssociationStore {
	private final Logger logger = LoggerFactory.getLogger("GLSAssociationStore");
	private final TDAStorage storage;
	private final ZiIdFactory factory;
	private final TxManager txmanager;
	private final RelationProvider relationProvider;

	public GLSAssociationStore(@Param("storage") TDAStorage storage, @Param("idfactory") ZiIdFactory factory, @Param("txmanager") TxManager txmanager, @Param("relationProvider") RelationProvider relationProvider) {
		this.storage = storage;
		this.factory = factory;
		this.txmanager = txmanager;
		this.relationProvider = relationProvider;
	}

	@Override
	public void save(String opUrl, Association assoc) {
		// The cast requires the current unit of work to be a GLUnitOfWork, which is also passed to
		// makeCA as the context for the stored objects.
		GLUnitOfWork uow = (GLUnitOfWork) txmanager.currentUOW();
		Relation r = relationProvider.getRelation();
		String userid = (String) uow.read(r, "userid");
		logger.info("have userid = " + userid);
		final String handle = assoc.getHandle();
		try {
			// Encoding keeps a "/" inside the URL or handle from clashing with the "/" separators
			// of the id, so "a/b" becomes "a%2Fb". Every Java platform supports UTF-8, so the
			// catch at the end is not reached in practice.
			String eou = URLEncoder.encode(opUrl, "UTF-8");
			ZiId uniqueId = factory.simple("openidconsumer", ((UOWHost)uow.trait(UOWHost.class)).host, "unique", userid + "/" + eou + "/" +URLEncoder.encode(handle, "UTF-8"));
			ZiId commonId = factory.simple("openidconsumer", ((UOWHost)uow.trait(UOWHost.class)).host, "op", userid + "/" +eou);
			logger.info("Saving association for " + opUrl + " and " + handle + " in " + uniqueId);
			List<Throwable> errs = new ArrayList<>();
			// Each create callback counts down exactly once, whatever its outcome, so two counts
			// cover both records. Failures and existing records are collected in errs and do not
			// end the wait early.
			CountDownLatch cdl = new CountDownLatch(2);
			TDACreateHandler handler = new TDACreateHandler() {
				@Override
				public void success() {
					cdl.countDown();
				}

				@Override
				public void error(Throwable ex) {
					errs.add(ex);
					cdl.countDown();
				}

				@Override
				public void alreadyExists() {
					errs.add(new RuntimeException("already exists"));
					cdl.countDown();
				}
			};
			storage.create(uow, uniqueId.toString(), makeCA(uow, opUrl, assoc, handle, eou), storage.expireAt(assoc.getExpiry()), handler);
			storage.create(uow, commonId.toString(), makeCA(uow, opUrl, assoc, handle, eou), storage.expireAt(assoc.getExpiry()), handler);
			try {
				// Waiting turns the asynchronous creates into a blocking save. If both callbacks
				// do not arrive within five seconds, or the wait is interrupted, the exception is
				// wrapped and rethrown to the caller.
				if (!cdl.await(5, TimeUnit.SECONDS)) {
					throw new TimeoutException();
				}
			} catch (Exception ex) {
				logger.error("timed out waiting to create an association");
				throw WrappedException.wrap(ex);
			}
		} catch (UnsupportedEncodingException e) {
			logger.error("error", e);
		}
	}

	private ConsumerAssociation makeCA(FLEvalContext cx, String opUrl, Association assoc, final String handle,
			String eou) {
		ConsumerAssociation ca = new JVMConsumerAssociation(cx);
		ca.setOpUrl(eou);
		ca.setHandle(handle);
		if (assoc.getType() != null) {
			ca.setType(assoc.getType());
		}
		ca.setExpiry(assoc.getExpiry());
		if (handle.equals(Association.FAILED_ASSOC_HANDLE)) {
			logger.warn("Association failed for " + opUrl + " and " + eou + " with " + handle);
			ca.setMacKey("<none>");
		} else {
			ca.setMacKey(StringUtil.hex(assoc.getMacKey().getEncoded()));
		}
		return ca;
	}

	/**
	 * Passing no handle selects the "op" record written by save.
	 */
	@Override
	public Association load(String opUrl) {
		return load(opUrl, null);
	}

	/**
	 * Synchronized, so concurrent loads on one store run one at a time. The retrieve callbacks
	 * complete the future, and a record that is not found yields null. A storage error, timeout or
	 * interruption is logged and also returned as null, so callers cannot tell a failure from a
	 * missing record.
	 */
	@Override
	public synchronized Association load(String opUrl, String handle) {
		try {
			UnitOfWork cx = txmanager.currentUOW();
			Relation r = relationProvider.getRelation();
			String userid = (String) cx.read(r, "userid");
			logger.info("have userid = " + userid);
			String eou = URLEncoder.encode(opUrl, "UTF-8");
			ZiId id;
			if (handle == null) {
				id = factory.simple("openidconsumer", ((UOWHost)cx.trait(UOWHost.class)).host, "op", userid + "/" +eou);
			} else {
				id = factory.simple("openidconsumer", ((UOWHost)cx.trait(UOWHost.class)).host, "unique", userid + "/" + eou + "/" +URLEncoder.encode(handle, "UTF-8"));
			}
			logger.info("Attempting to load " + id + " for " + opUrl + " and " + handle);
			CompletableFuture<Association> ret = new CompletableFuture<Association>();
			storage.retrieve(cx, id.toString(), new TDARetrieveHandler() {

				@Override
				public void notfound() {
					logger.info("did not find " + id);
					ret.complete(null);
				}

				@Override
				public <T> void found(RetrievedObject<T> retrieved) {
					logger.info("found " + id + " completing " + ret);
					ret.complete(makeAssociation((ConsumerAssociation) retrieved.object()));
				}

				@Override
				public void error(Throwable ex) {
					logger.error("error retrieving association", ex);
					ret.completeExceptionally(ex);
				}
			});
			logger.info("Blocking on " + ret + " to allow storage to be async but openid not");
			Association assoc = ret.get(5, TimeUnit.SECONDS);
			if (assoc == null) {
				logger.info("No association found for " + opUrl + " and " + handle);
			} else {
				logger.info("Returning Association[" + assoc.getHandle() + "] for " + opUrl + " and " + handle);
			}
			return assoc;
		} catch (UnsupportedEncodingException | InterruptedException | ExecutionException | TimeoutException e) {
			logger.error("error", e);
			return null;
		} 
	}

	/**
	 * Rebuilds an association only for the HMAC-SHA256 type; a null record or any other type gives
	 * null. The lifetime passed on is the stored expiry minus now, in whole seconds. An expiry
	 * 90,500 ms ahead gives 90, and an expiry already past gives a negative value.
	 */
	private Association makeAssociation(ConsumerAssociation ca) {
		if (ca == null)
			return null;
		String type = ca.getType();
		logger.info("make association called with " + ca + "; type = " + type);
		if (type.equals(Association.TYPE_HMAC_SHA256))
			return Association.createHmacSha256(ca.getHandle(),
					StringUtil.fromHex(ca.getMacKey()),
					(int) ((ca.getExpiry().getTime() - new Date().getTime())/1000));
		logger.info("Cannot reconstitute association of type " + type);
		return null;
	}

	/**
	 * Deletes the record at the same id that load would read for these arguments. The result of
	 * the wait is ignored and delete errors are only logged, so the method returns normally after
	 * success, after failure, or after five seconds without a callback.
	 */
	@Override
	public void remove(String opUrl, String handle) {
		try {
			UnitOfWork uow = txmanager.currentUOW();
			Relation r = relationProvider.getRelation();
			String userid = (String) uow.read(r, "userid");
			logger.info("have userid = " + userid);
			String eou = URLEncoder.encode(opUrl, "UTF-8");
			ZiId id;
			if (handle == null) {
				id = factory.simple("openidconsumer", ((UOWHost)uow.trait(UOWHost.class)).host, "op", userid + "/" +eou);
			} else {
				id = factory.simple("openidconsumer", ((UOWHost)uow.trait(UOWHost.class)).host, "unique", userid + "/" + eou + "/" +URLEncoder.encode(handle, "UTF-8"));
			}
			logger.info("Removing association for " + opUrl + " and " + handle);
			CountDownLatch cdl = new CountDownLatch(1);
			storage.delete(uow, id.toString(), new TDADeleteHandler() {

				@Override
				public void success() {
					cdl.countDown();
				}

				@Override
				public void error(Throwable ex) {
					logger.error("error deleting " + id);
					cdl.countDown();
				}
			});
			cdl.await(5, TimeUnit.SECONDS);
		} catch (UnsupportedEncodingException | InterruptedException e) {
			logger.error("error", e);
		}
	}

}
