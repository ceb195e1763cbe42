/*
 * Callback that is given one object at a time, such as each tree key in order.
 */
package Utils;

public interface Action {
  void doWith(Object e);
}
