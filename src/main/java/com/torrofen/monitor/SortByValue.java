/*
 * Orderings offered for entries: by name, type identifier, or cardinality either way.
 */
package com.torrofen.monitor;

public enum SortByValue { 
  NAME, TYPE_IDENTIFIER, CARDINALITY_ASCENDING, CARDINALITY_DESCENDING
}
