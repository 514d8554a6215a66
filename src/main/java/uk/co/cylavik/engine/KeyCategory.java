/*
 * Sorts keys by role. Each Key constant belongs to exactly one category.
 */
package uk.co.cylavik.engine;

public enum KeyCategory {
    MODE, ENTRY, UNARY_OP_PRE, UNARY_OP_POST, BINARY_OP, CONSTANT, MEMORY, OTHER
}
