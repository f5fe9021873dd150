/*
 * Exposes the caller's frame, so frames form a chain toward callers.
 */
package coroutines.internal;

public interface StackFrame {
   StackFrame getCallerFrame();
}
