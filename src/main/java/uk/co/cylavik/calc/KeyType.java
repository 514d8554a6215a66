/*
 * Enumerates eight key categories; @Keep keeps code shrinking from removing them.
 */
package uk.co.cylavik.calc;

import androidx.annotation.Keep;

@Keep
public enum KeyType
{
	MODE,
	ENTRY,
	UNARY_OP_PRE,
	UNARY_OP_POST,
	BINARY_OP,
	CONSTANT,
	MEMORY,
	OTHER
}
