// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.asm.amd64;

public class AMD64BaseAssembler extends jdk.graal.compiler.asm.Assembler {

    /**
     * Ignored here; the compiler's makes later nonzero displacements take four bytes.
     */
    public void setForce4ByteNonZeroDisplacements(boolean arg0) {
    }
}
