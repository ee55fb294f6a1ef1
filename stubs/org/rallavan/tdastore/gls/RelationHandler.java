// Stand-in for the host platform: an object whose public methods a relation runs as its logic.
package org.rallavan.tdastore.gls;

public interface RelationHandler {
}
