package com.oracle.dwarf.expr;

/**
 * The location of a variable: one expression for all addresses, or a list of expressions by address
 * range.
 */
public interface ExprOps {
}
