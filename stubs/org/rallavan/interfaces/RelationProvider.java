// Stand-in for the host platform: gives the relation of the request being served.
package org.rallavan.interfaces;

import org.rallavan.tdastore.gls.Relation;

public interface RelationProvider {
	Relation getRelation();
}
