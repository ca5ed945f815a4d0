package com.zenmetor.bridge;

public final class RunnableTask implements Runnable {
   public final int kind;
   public final Object argOne;
   public final Object argFive;
   public final Object argTwo;
   public final Object argThree;
   public final Object argFour;

   /**
    * The activity goes in argFive and the strings in argOne to argFour.
    */
   public RunnableTask(MainActivity activity, String first, String second, String third, String fourth) {
      this.kind = 0;
      this.argOne = first;
      this.argFive = activity;
      this.argTwo = second;
      this.argThree = third;
      this.argFour = fourth;
   }

   @Override
   public final void run() {
      switch(this.kind) {
         case 0: {
            MainActivity activity = (MainActivity)this.argFive;
            String second = (String)this.argTwo;
            MainActivity.showHomeFeatureLines(activity, (String)this.argOne, second, (String)this.argThree, (String)this.argFour);
            break;
         }
      }

   }
}
