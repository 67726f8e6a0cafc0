// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.asm;

/** Writes the machine code of one compilation; the encodings are the compiler's. */
public abstract class Assembler {
}
