// Stand-in for the host platform: makes ids, one key for each set of parts.
package org.rallavan.intf;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ZiIdFactory {
	public ZiId simple(String type, String domain, String kind, String key) {
		// each part is URL-encoded, so no part can hold the '/' that separates them
		return new ZiId(Stream.of(type, domain, kind, key).map(p -> URLEncoder.encode(p, StandardCharsets.UTF_8)).collect(Collectors.joining("/")));
	}
}
