// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.calc;

/** The conversions between floating-point numbers and integers. */
public enum FloatConvert {
    F2I,
    D2I,
    F2L,
    D2L,
    I2F,
    L2F,
    D2F,
    I2D,
    L2D,
    F2D
}
