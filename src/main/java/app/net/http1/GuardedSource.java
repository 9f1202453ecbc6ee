/*
 * Body source that calls detach at most once. read calls it on reaching the end of input, and
 * close calls it only when the end was never reached.
 */
package app.net.http1;

import app.io.Buffer;

public final class GuardedSource extends AbstractBodySource {
   public boolean exhausted;
   

   public GuardedSource(RawSource bodyResponse) {
      super(bodyResponse);
   }

   @Override
   public final void close() {
      // A second close returns at once.
      if (this.closed) {
         return;
      }

      if (!this.exhausted) {
         detach();
      }

      this.closed = true;
   }

   // Reads until the underlying source is exhausted, then detaches once.
   @Override
   public final long read(Buffer sink, long maxBytesToRead) {
      if (this.closed) {
         throw new IllegalStateException("closed");
      }
      // Once the end is seen, further reads return -1 without touching the underlying source
      // again.
      if (this.exhausted) {
         return -1L;
      }

      long read = super.read(sink, maxBytesToRead);
      if (read == -1L) {
         this.exhausted = true;
         detach();
         return -1L;
      }
      return read;
   }
}
