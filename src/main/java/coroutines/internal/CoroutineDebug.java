/*
 * Provides coroutine debugging hooks that only check their argument for null; intercept then
 * returns the same continuation it was given.
 */
package coroutines.internal;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

public final class CoroutineDebug {
   public static final <T> Continuation<T> intercept(Continuation<? super T> completion) {
      Intrinsics.checkNotNullParameter(completion, "completion");
      // Unchecked cast: no wrapper is made, so the caller gets its own object back.
      return (Continuation<T>) completion;
   }

   public static final void checkFrameEntry(Continuation<?> frame) {
      Intrinsics.checkNotNullParameter(frame, "frame");
   }

   public static final void checkFrameExit(Continuation<?> frame) {
      Intrinsics.checkNotNullParameter(frame, "frame");
   }
}
