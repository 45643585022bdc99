package gcd.bint.util;

/**
 * Callback with no arguments and no result, invoked to run one step.
 */
public interface Action {

  /**
   * This method for run process.
   */
  void action();
}
