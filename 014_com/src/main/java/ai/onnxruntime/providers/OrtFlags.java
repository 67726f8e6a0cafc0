package ai.onnxruntime.providers;

import java.util.EnumSet;

public interface OrtFlags {
  /**
   * The native value of the enum.
   * @return The native value.
   */
  int getValue();

  /**
   * Aggregates an enum set to an integer.
   * @param input The set of enum constants.
   * @return The integer value of the set.
   * @param <E> The enum type.
   */
  static <E extends Enum<E> & OrtFlags> int aggregateToInt(EnumSet<E> input) {
    // Starts from zero, so an empty set yields 0; constants are OR-ed, so duplicate bits merge
    // rather than add.
    int output = 0;
    for (OrtFlags flag : input) {
      output |= flag.getValue();
    }
    return output;
  }

}
