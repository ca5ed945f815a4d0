package com.zenmetor.bridge;

import android.content.Context;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;

public final class RunnableTask implements Runnable {
   public final int kind;
   public final Object argOne;
   public final Object argFive;
   public final Object argTwo;
   public final Object argThree;
   public final Object argFour;

   /**
    * The activity goes in argFive and the strings in argOne to argFour. The other constructor
    * reuses these slots for different types, so each field's type depends on kind.
    */
   public RunnableTask(MainActivity activity, String first, String second, String third, String fourth) {
      this.kind = 0;
      this.argOne = first;
      this.argFive = activity;
      this.argTwo = second;
      this.argThree = third;
      this.argFour = fourth;
   }

   public RunnableTask(s3.u_2 task, TaskCompletionSource source, Context context, s3.H_2 handler, y3.j options) {
      this.kind = 1;
      this.argOne = task;
      this.argTwo = source;
      this.argThree = context;
      this.argFour = handler;
      this.argFive = options;
   }

   @Override
   public final void run() {
      switch(this.kind) {
         case 0: {
            MainActivity activity = (MainActivity)this.argFive;
            String second = (String)this.argTwo;
            MainActivity.onRequestPermissionsResult$lambda$37(activity, (String)this.argOne, second, (String)this.argThree, (String)this.argFour);
            break;
         }
         default: {
            TaskCompletionSource source = (TaskCompletionSource)this.argTwo;
            Context context = (Context)this.argThree;
            s3.H_2 handler = (s3.H_2)this.argFour;
            y3.j options = (y3.j)this.argFive;
            s3.u_2 task = (s3.u_2)this.argOne;
            // Blocks until the pending task completes.
            try {
               // Tasks.await throws if called on the main thread, so kind 1 must run on a
               // background thread.
               task.a(context, (r3.d_2)Tasks.await(source.getTask()), handler, options);
            } catch (InterruptedException | ExecutionException e) {
               throw new RuntimeException(e);
            }
         }
      }

   }
}
