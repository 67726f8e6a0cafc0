// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An instruction of the LIR; its operand fields are marked by how the instruction uses them. */
public class LIRInstruction {
    /** What an operand may be. */
    public enum OperandFlag {
        /**
         * Only three flags here; the compiler's also has STACK, CONST and others.
         */
        REG,
        ILLEGAL,
        HINT
    }

    /** An operand the instruction writes. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Def {
        OperandFlag[] value() default OperandFlag.REG;
    }

    /** An operand the instruction reads at its start. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Use {
        OperandFlag[] value() default OperandFlag.REG;
    }

    /** An operand the instruction reads and that stays live until it ends. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Alive {
        OperandFlag[] value() default OperandFlag.REG;
    }

    /** A register the instruction may overwrite while it runs. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Temp {
        OperandFlag[] value() default OperandFlag.REG;
    }
}
