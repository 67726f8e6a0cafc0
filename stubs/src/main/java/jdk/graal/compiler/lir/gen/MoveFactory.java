// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir.gen;

public interface MoveFactory {
    static class BackupSlotProvider {
        public BackupSlotProvider(Object arg0) { }
    }
}
