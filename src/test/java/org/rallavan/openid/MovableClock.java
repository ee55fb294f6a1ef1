/*
 * A UTC Clock that stays at its creation instant until advance moves it, so tests can step exactly
 * onto expiry times; withZone is unsupported.
 */
package org.rallavan.openid;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

/** A clock that a test moves on by hand. */
class MovableClock extends Clock {
	private Instant now = Instant.now();

	void advance(Duration by) {
		now = now.plus(by);
	}

	@Override
	public Instant instant() {
		return now;
	}

	@Override
	public ZoneId getZone() {
		return ZoneOffset.UTC;
	}

	@Override
	public Clock withZone(ZoneId zone) {
		throw new UnsupportedOperationException();
	}
}
